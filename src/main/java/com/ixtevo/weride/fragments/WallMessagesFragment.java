/*
 * Shows the comments of one group wall in a pull-to-refresh list, loading them through a single
 * reused SyncHandlerGetGroupWallComments. loadData clears the adapter, shows the refresh indicator
 * and starts the handler with groupID and, when it is positive, wallID. syncDone fills the adapter
 * and ends the refresh in either case. The view must exist before loadData runs, and the IDs must
 * be set before the first load because they are read at each start.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.adapters.MessagesAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.Comment;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetGroupWallComments;

public class WallMessagesFragment  extends BaseFragment implements SyncHandlerDelegate {

	private PullToRefreshListView listView = null;
	private MessagesAdapter adapter = null;
	private ProgressDialog progessDialog = null;
	private SyncHandlerGetGroupWallComments handlerGetGroupWallComments = null;
	
	/**
	 * Sent on every load. wallID is sent only when it is above zero, so the default of 0 loads
	 * without a wall ID.
	 */
	private String groupID = "";    
	private int wallID = 0;    
	
	
	public int getWallID() {
		return wallID;
	}

	public void setWallID(int wallID) {
		this.wallID = wallID;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance, so the messages survive a new view; onResume then
		// only redraws them.
		if(adapter == null){
			adapter = new MessagesAdapter(getActivity(),null);
		}
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		
		// Skips the reload while a load is running, so two loads do not overlap.
		if(!listView.isRefreshing()){
			adapter.clear();
			loadData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wall_messages, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		WRAnalytics.trackScreenView ("/weforum_hilos");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (PullToRefreshListView)view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		listView.setLongClickable(true);
		// Returning false leaves the long click unconsumed, so the context menu registered above
		// can open.
		listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when the adapter is empty; otherwise the kept messages are redrawn.
		if(adapter.getCount() == 0){
			loadData();
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// Cancels the handler only while a load is running. A cancelled handler's syncDone shows
		// no error dialog.
		if(listView.isRefreshing()){
			if(handlerGetGroupWallComments != null){
				handlerGetGroupWallComments.cancel();
			}
			
		    if(progessDialog != null){
				progessDialog.dismiss();
		    	progessDialog = null;
		    }
		}
		super.onPause();
	}
	
	private void loadData(){
		if(handlerGetGroupWallComments == null) handlerGetGroupWallComments = new SyncHandlerGetGroupWallComments(getActivity(), this);
		
		listView.setRefreshing(true);
		adapter.clear();
		handlerGetGroupWallComments.setGroupID(groupID);
		if(wallID > 0 )
			handlerGetGroupWallComments.setWallID(String.valueOf(wallID));
		
		handlerGetGroupWallComments.start();
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		if(isAdded()){
			
			if(success)		    {
		    	if (handler == handlerGetGroupWallComments){
					// Adds every comment without a redraw per item, then turns notification back
					// on and redraws once.
					adapter.setNotifyOnChange(false);
					for (Comment chatMessage : handlerGetGroupWallComments.getMessages())
					{
						adapter.add(chatMessage);
					}
					adapter.setNotifyOnChange(true);
					adapter.notifyDataSetChanged();
				}
		    }
		    else{
			    if(handler.getCancelled() == false){
			        if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
			        	Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
			        else
			        	Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
		    }	
			// Ends the refresh indicator after success and after failure, so onFragmentResume and
			// onPause see the list as idle again.
			listView.onRefreshComplete();
			

			if(progessDialog != null){
				progessDialog.dismiss();
		    	progessDialog = null;
		    }
		}
	}
}
