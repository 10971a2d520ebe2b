/*
 * Shows the posts of one forum thread, identified by chatID, in a pull-to-refresh list, and lets
 * the user delete removable posts or open a screen to add one. loadData starts
 * SyncHandlerGetForumMessages, and syncDone fills the adapter with the fetched posts. A long press
 * on a removable post stores it in delChatMessage and opens the context menu. After confirmation
 * SyncHandlerDeleteForumPost runs, and its completion in syncDone removes that post. The adapter
 * is created once and outlives view recreation, and addingMessage makes the next onFragmentResume
 * reload after the user returns from the add screen.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import com.ixtevo.weride.adapters.ForumMessagesAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.ChatMessage;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteForumPost;
import com.ixtevo.weride.sync.SyncHandlerGetForumMessages;

public class ForumMessagesFragment extends BaseFragment  implements SyncHandlerDelegate {
	private PullToRefreshListView listView = null;
	private ForumMessagesAdapter adapter = null;
	/**
	 * A spinner shown while a delete is in flight; while it is non-null, onCreateContextMenu adds
	 * no delete item.
	 */
	private ProgressDialog progessDialog = null;
	private SyncHandlerGetForumMessages handlerGetForumMessages = null;
	
	private SyncHandlerDeleteForumPost handlerDelPost = null;
	/**
	 * The post picked by the last long press; it is cleared when the delete finishes or is
	 * declined.
	 */
	private ChatMessage delChatMessage = null;
	
	/**
	 * Zero means unset: the titles keep their layout text and the fetch handler is given no chat
	 * ID.
	 */
	private int				chatID									= 0;
	private String	chatName								= "";
	private String	groupName								= "";
	private Group	group										= null;
	
	/**
	 * Set by doAddMessage so the thread is reloaded to include the new post when this fragment
	 * resumes.
	 */
	private boolean addingMessage = false;
	
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public int getChatID() {
		return chatID;
	}

	public void setChatID(int chatID) {
		this.chatID = chatID;
	}

	public String getChatName() {
		return chatName;
	}

	public void setChatName(String chatName) {
		this.chatName = chatName;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created only once per fragment instance, so loaded posts survive view recreation.
		if (adapter == null) {
			adapter = new ForumMessagesAdapter(getActivity());
		}
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		WRAnalytics.trackScreenView("And_forum-thread-posts");
		
		// If a fetch is already running, addingMessage stays true and the reload happens on a
		// later resume.
		if(listView.isRefreshing() == false){
			if(addingMessage){
				adapter.clear();
				
				loadData();
				addingMessage = false;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weforum_messages, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView tvTitleForum = (TextView) view.findViewById(R.id.tvTitleForum);
		TextView tvTitleGroupName = (TextView) view.findViewById(R.id.tvTitleGroupName);
		ImageButton btnAddMessage = (ImageButton) view.findViewById(R.id.btnNewMessage);
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		
		if (this.getChatID() > 0) {
			tvTitleForum.setText(this.getChatName());
			tvTitleGroupName.setText(this.getGroupName());
		}
		
		// Add Pull to Refresh Listener
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		
		listView.setClickable(false);
		
		listView.setLongClickable(true);
		listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean rtn = false;
				
				// List positions are offset by one from adapter indexes: position 1 is adapter
				// item 0, and positions outside the adapter are ignored.
				int index = position - 1;
				if (index < 0 || index >= adapter.getCount()) return rtn;
				delChatMessage = adapter.getItem(index);
				// Returning true consumes the press only for removable posts; other posts get no
				// menu.
				if(delChatMessage != null && delChatMessage.getCanBeRemoved()){
					rtn = true;
					getActivity().openContextMenu(listView);
				}
	            
	            return rtn;
            }
		});
		
		btnAddMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				doAddMessage();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetches only when nothing is loaded; otherwise it redraws the items it already holds.
		if (adapter.getCount() == 0) {
			loadData();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		// Cancels an in-flight fetch; syncDone then sees the cancelled handler and shows no error
		// dialog.
		if (listView.isRefreshing()) {
			if (handlerGetForumMessages != null)
				handlerGetForumMessages.cancel();
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
		super.onPause();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// While a delete spinner is showing, no delete item is offered.
		if (progessDialog == null) {
			if (v == listView) {
				if (delChatMessage != null && delChatMessage.getCanBeRemoved()) {
					menu.add(0, 15 /* CTX_MENU_DELETE */, 0, R.string.delete);
				} else {
					// Returns before calling super, so the menu gets no items.
					return;
				}
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rtn = false;
		
		switch(item.getItemId()){
			case 15: /* CTX_MENU_DELETE */
				if(delChatMessage != null){
					Globals.showDialogWithTwoButtons(getActivity(), R.string.delete, R.string.groupThreadsDeletePostConfirmAlertMessage, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
							handlerDelPost = new SyncHandlerDeleteForumPost(getActivity(), ForumMessagesFragment.this);
							// The ID is sent as text, e.g. chatID 42 becomes "42".
							handlerDelPost.setForumID(String.valueOf(Integer.valueOf(chatID)));
							handlerDelPost.setMessageID(delChatMessage.getID());
							handlerDelPost.start();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining clears the selection so a later menu needs a new long
							// press.
							delChatMessage = null;
						}
					});
				}
				// Item 15 is reported as handled even when no post is selected.
				rtn = true;
				break;
			default:
				rtn = super.onContextItemSelected(item);
				break;
		}
		return rtn;
	}

	private void loadData() {
		// The handler is created on first use and reused for every later refresh.
		if (handlerGetForumMessages == null) {
			handlerGetForumMessages = new SyncHandlerGetForumMessages(getActivity(), this);
		}
		listView.setRefreshing(true);
		adapter.clear();
		if(chatID > 0) handlerGetForumMessages.setChatID(String.valueOf(chatID));
		handlerGetForumMessages.start();
	}

	/**
	 * Results that arrive while the fragment is not attached are dropped.
	 */
	public void syncDone(boolean success, SyncHandler handler) {
		if(isAdded()){
			if(success==true){
				if (handler == handlerGetForumMessages) {
					// Change notifications are suspended during the bulk add, so the list redraws
					// once rather than once per post.
					adapter.setNotifyOnChange(false);
					adapter.setGroup(group);
					
					for (ChatMessage chatMessage : handlerGetForumMessages.getChatMessages()) {
						adapter.add(chatMessage);
					}
					adapter.setNotifyOnChange(true);
					adapter.notifyDataSetChanged();
					
				}else if(handler == handlerDelPost){
					adapter.remove(delChatMessage);
					adapter.notifyDataSetChanged();
					
					Toast.makeText(this.getActivity(),R.string.deletedCorrectly,Toast.LENGTH_SHORT).show();
				}
			}else{
				// Cancelled requests stay silent. Otherwise the server's message is preferred,
				// with a generic connection error when that message is null or empty.
				if(handler.getCancelled()==false){
					if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					else Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}
	
			// These run after every result: the refresh indicator stops, the delete state is
			// cleared and the spinner is dismissed.
			listView.onRefreshComplete();
			if (handler == handlerDelPost){
				handlerDelPost = null;
				delChatMessage = null;
			}
			
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
	}
	
	private void doAddMessage(){	
		AddForumMessageFragment fr = new AddForumMessageFragment();
		fr.setChatID(chatID);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr,	"fragment-add-forum-message", true);
		
		// Set after the transition so the return trip through onFragmentResume reloads the thread.
		addingMessage = true;
	}
}
