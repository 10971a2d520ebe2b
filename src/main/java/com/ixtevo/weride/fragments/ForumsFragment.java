/*
 * Lists a group's discussion threads (or all threads when groupID is not positive) in a
 * pull-to-refresh list, and lets the user open, add, delete or mute a thread. Loading, deleting
 * and muting each run through their own sync handler. Every handler reports back to syncDone,
 * which tells them apart by comparing the handler reference with the stored fields. delForum
 * carries the thread picked by a long click through the context menu, the confirmation dialog and
 * the delete result. A non-null progessDialog marks a delete in flight.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.ForumsAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.Forum;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteForum;
import com.ixtevo.weride.sync.SyncHandlerGetForums;
import com.ixtevo.weride.sync.SyncHandlerSetChatMute;

public class ForumsFragment extends BaseFragment implements SyncHandlerDelegate {

	private PullToRefreshListView listView = null;
	private ForumsAdapter adapter = null;
	private ProgressDialog progessDialog = null;
	private SyncHandlerGetForums handlerGetForums = null;
	private SyncHandlerDeleteForum handlerDel = null;
	private SyncHandlerSetChatMute handlerChatMute = null;
	/**
	 * Set on long click and read by the context menu, the confirm dialog and syncDone; it is null
	 * outside that flow.
	 */
	private Forum delForum = null;
	/**
	 * Zero or less means no group: the group name labels keep their layout text and loadData sets
	 * no group ID on the handler.
	 */
	private int groupID = 0;
	private String groupName = "";

	
	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		WRAnalytics.trackScreenView("And_WeForum-threads");
		
		// Each fragment resume reloads from an empty list, unless a refresh is already running, in
		// which case that pending result fills the list.
		if (!listView.isRefreshing()) {
			adapter.clear();
			loadData();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created only once, so loaded rows outlive a destroyed and recreated view, and onResume
		// can redraw them without reloading.
		if (adapter == null)
			adapter = new ForumsAdapter(getActivity(), this);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_weforums, container, false);		
		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		TextView tvTitleGroupName = (TextView) view.findViewById(R.id.tvTitleGroupName);
		TextView tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);		
		ImageButton btnAddForum = (ImageButton) view.findViewById(R.id.btnNewForum);
		
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		// Needed so the long-click handler's openContextMenu call can show a menu for this list.
		registerForContextMenu(listView);
		
		//Set group name in TextView
		if(groupID > 0){
			tvTitleGroupName.setText(groupName);
			tvGroupName.setText(groupName);
		}
		
		//OnItemClick listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// ListView includes a header view, so we will reduce one item.
				doItemClick(position-1);
			}
		});
		
		//OnRefresh listener.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});

		//Long click item.
		listView.setLongClickable(true);
		listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int pos, long id) {
				boolean status = false;
				// ListView includes a header view, so we will reduce one item.
				int index = pos - 1;
				// Out-of-range positions, such as the header at pos 0, leave delForum null so no
				// menu opens; e.g. pos 3 selects adapter item 2.
				delForum = (index >= 0 && index < adapter.getCount()) ? adapter.getItem(index) : null;
				if (delForum != null && delForum.getCanBeRemoved()) {
					// Returning true consumes the long click; for a thread that cannot be removed,
					// false lets the list handle it normally.
					getActivity().openContextMenu(listView);
					status = true;
				}
				return status;
			}
		});		

		//OnClickListener for Add Forum 
		btnAddForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAddForum();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only an empty list triggers a load here; otherwise the rows kept in the adapter are
		// redrawn.
		if (adapter.getCount() == 0) {
			loadData();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// Only an active list load is cancelled, and the progress dialog is dismissed only on that
		// path.
		if (listView.isRefreshing()) {
			if (handlerGetForums != null) {
				handlerGetForums.cancel();
			}
			
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
		
		super.onPause();
	}
	
	
	// *******************************************************************************
	// Load data.
	// *******************************************************************************
	private void loadData() {
		// The handler is created once and reused; each call empties the list, shows the refresh
		// indicator and starts a new request.
		if(handlerGetForums == null)
			handlerGetForums = new SyncHandlerGetForums(getActivity(), this);
			
		listView.setRefreshing(true);
		adapter.clear();
		
		// When groupID is 0 or less, the handler keeps whatever group ID it already holds.
		if(groupID > 0)
			handlerGetForums.setGroupID(String.valueOf(groupID));
		
		handlerGetForums.start();
	}
	
	void doItemClick(int pos) {
		// pos is already header-adjusted, so a header tap arrives as -1 and fails the check. The
		// forum ID must be a decimal integer string, or parseInt throws NumberFormatException.
		if (pos >= 0 && pos < adapter.getCount()) {			
			Forum forum = adapter.getItem(pos);
			
			ForumMessagesFragment frForumMessages = new ForumMessagesFragment();
			frForumMessages.setChatID(Integer.parseInt(forum.getForumID()));
			frForumMessages.setChatName(forum.getTitle());
			frForumMessages.setGroupName(groupName);			
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frForumMessages, "fragment-forum-messages", true);
		}
	}

	
	// ***************************************************
	// Context menu.
	// ***************************************************
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The Delete entry appears only when no delete is in flight and the long-pressed thread is
		// removable; 16 is the item id matched in onContextItemSelected.
		if (progessDialog == null && v == listView && delForum != null && delForum.getCanBeRemoved()) {
			menu.add(Menu.NONE, 16, Menu.NONE, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean status = false;

		switch (item.getItemId()) {

			// * ***************************************************
			// * Delete forum.
			// *******************************************************
			case 16: {
				// Nothing is deleted until the user confirms. The spinner set on confirm hides the
				// Delete entry until syncDone dismisses it, and each confirmation builds a new
				// delete handler.
				if (delForum != null) {
					Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.groupThreadsDeleteThreadConfirmAlertMessage, R.string.delete, R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);

							handlerDel = new SyncHandlerDeleteForum(getActivity(), ForumsFragment.this);
							handlerDel.setForumID(delForum.getForumID());
							handlerDel.start();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling drops the selection, so a later menu cannot act on the
							// old thread.
							delForum = null;
						}
					});
				}
				// Item 16 counts as handled even when delForum was already null.
				status = true;
			}
			break;

			default:
				status = super.onContextItemSelected(item);
		}

		return status;
	}

	
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results that arrive after the fragment is detached are ignored, since getActivity would
		// then return null.
		if (isAdded()) {
			if (success) {
				if (handler == handlerGetForums) {
					// Notifications are paused during the batch add so the list redraws only once.
					adapter.setNotifyOnChange(false);
					for (Forum forum : handlerGetForums.getForums()) {
						adapter.add(forum);
					}
					adapter.setNotifyOnChange(true);
					adapter.notifyDataSetChanged();
				} else if (handler == handlerDel) {
					// Removes the row by the same Forum object that the long click took from the
					// adapter.
					adapter.remove(delForum);
					adapter.notifyDataSetChanged();

					Toast.makeText(getActivity(), R.string.deletedCorrectly, Toast.LENGTH_SHORT).show();
				}
				else if(handler == handlerChatMute) {
					// A mute change reloads the whole list to show the new state. The early return
					// skips onRefreshComplete and dialog dismissal, because loadData has just
					// started a new refresh.
					handlerChatMute = null;
					this.loadData();
					return;
				}
			}
			else if(handler.getCancelled() == false){
				if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0){
					Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
				}
				else{
					Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}
			
			
			listView.onRefreshComplete();
			
			// Reached on both success and failure, so a failed delete also clears the selection.
			if (handler == handlerDel) {
				handlerDel = null;
				delForum = null;
			}
	
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
	}

	// ***************************************************
	// Button Add New Forum.
	// ***************************************************
	private void doAddForum() {
		AddForumFragment fr = new AddForumFragment();
		fr.setGroupID(groupID);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-add-forum", true);
	}
	
	
	// ***************************************************
	// Set mute option.
	// ***************************************************
	public void changeMute(int pos) {
		// pos is checked against the adapter range with no header adjustment. The new value is the
		// inverse of the thread's current state, e.g. a muted thread gets setMute(false); syncDone
		// releases the handler once the change is done.
		if (pos >= 0 && pos < adapter.getCount()) {
			Forum forum = adapter.getItem(pos);
			
			if (handlerChatMute == null) handlerChatMute = new SyncHandlerSetChatMute(getActivity(), this);
			handlerChatMute.setMute(!forum.isMute());
			handlerChatMute.setChatID(forum.getForumID());
			handlerChatMute.start();
		}
	}
}
