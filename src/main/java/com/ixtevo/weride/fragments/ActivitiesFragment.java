/*
 * Shows a paged list of the user's activities, fetched 50 at a time by a
 * SyncHandlerGetUserActivity and put into an ActivitiesAdapter inside a pull-to-refresh list.
 * loadData starts a request using pageResultsIndex as the page number. syncDone advances that
 * index on success and hands the rows to loadActivities(ArrayList), which clears the adapter only
 * when the first page arrives. Pull-to-refresh and the "UserInfoDownloaded" local broadcast reset
 * the index to 0, while the endless scroll listener calls searchMoreResults to fetch the next
 * page. The ad banner is shown or removed by subscription state on resume and on that broadcast.
 */
package com.ixtevo.weride.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.EndlessScrollListener;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.adapters.ActivitiesAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.EndlessScrollListenerDelegate;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Activity;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetUserActivity;

import java.util.ArrayList;

public class ActivitiesFragment extends BaseFragment implements SyncHandlerDelegate, EndlessScrollListenerDelegate {
	
	private TextView tvNoRecordsFound = null;
	private PullToRefreshListView listView = null;
	private ActivitiesAdapter adapter = null;
	private SyncHandlerGetUserActivity handlerGetUserActivity = null;
	
	private User user = null;
	private boolean showTitle = false;
	
	/**
	 * Number of pages already received; refreshData resets it to 0, syncDone increments it, and it
	 * is multiplied by 50 to form the request offset.
	 */
	private int pageResultsIndex = 0;
	private View mLoadMoreResultsFooter;
	private View mView;
	
	public User getUser(){
    	return this.user;
    }
    
    public void setUser(User user){
    	this.user = user;
    }
	
	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (this.adapter == null){
        	this.adapter = new ActivitiesAdapter(getActivity());
        }
        
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // fragment's whole lifetime and not just while its view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
        	      new IntentFilter("UserInfoDownloaded"));
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WRAnalytics.trackScreenView("And_actividad");
		return inflater.inflate(R.layout.fragment_activities, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.mView = view;
		RelativeLayout top_bar = (RelativeLayout) view.findViewById(R.id.top_bar);
		this.tvNoRecordsFound = (TextView) view.findViewById(R.id.tvNoRecordsFound);
    	this.listView = (PullToRefreshListView) view.findViewById(R.id.listView);
    	
    	this.listView.setOnScrollListener(new EndlessScrollListener(this));
    	this.listView.setAdapter(this.adapter);
    	
    	this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	refreshData();
            }
        });
    	
    	top_bar.setVisibility(View.GONE);
    	
    	this.loadData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.refreshUserUI();
	}
	
	@Override
	public void onPause() {
		// A request is cancelled only while the list shows its refreshing indicator, that is while
		// a load started by loadActivities has not yet reached syncDone.
		if (this.listView.isRefreshing()){
			if (this.handlerGetUserActivity != null){
				this.handlerGetUserActivity.cancel();
			}
		}
		
		super.onPause();
	}
	
    @Override
    public void onDestroy() {
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    	super.onDestroy();
    }
    
    /**
     * Runs once user info has been downloaded: it checks the ad banner again and reloads the list
     * from the first page.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	refreshUserUI();
        	refreshData();
        }
    };
    
    /**
     * Non-subscribed users get the banner in mainContent, but only once the view exists;
     * subscribed users have it removed.
     */
    private void refreshUserUI(){
    	//Verifica el estado del usuario
    	if (!UserManagerWeRide.getInstance(getActivity()).isUserSuscribed()){
    		if (this.mView != null){
    			LinearLayout mainContent = (LinearLayout) this.mView.findViewById(R.id.mainContent);
    			super.loadGoogleAdsBanner(mainContent, "ca-app-pub-0000000000000000/0000000000");
    		}
    	} else {
    		super.removeGoogleAdsBanner();
    	}
    }
    
    /**
     * Starting from 0 makes the next successful response raise the index to 1, and that is the
     * value that makes loadActivities(ArrayList) clear the old rows.
     */
    private void refreshData(){
    	this.pageResultsIndex = 0;
    	this.loadData();
    }
    
    private void loadData(){
    	// Without a user ID no request is made and the list keeps what it shows.
    	if (UserManagerWeRide.getInstance(getActivity()).getUserID() != null){
    		this.loadActivities();
		}
    }
    
    /**
     * One handler is reused for every page; for example, with pageResultsIndex 2 it asks for a
     * limit of 50 at offset 100.
     */
    private void loadActivities(){
        this.listView.setRefreshing();
        
        if (this.handlerGetUserActivity == null){
        	this.handlerGetUserActivity = new SyncHandlerGetUserActivity(getActivity(), this);
		}
        
        this.handlerGetUserActivity.setLimit(50);
        this.handlerGetUserActivity.setOffset(this.pageResultsIndex * 50);
        
    	this.handlerGetUserActivity.start();
		
		// When at least one full page is already loaded, a loading footer is appended under the
		// list. It is inflated once and removed again when the response arrives.
		if (this.adapter.getCount() >= 50){
			if (this.mLoadMoreResultsFooter == null){
				LayoutInflater inflater = getActivity().getLayoutInflater();
				this.mLoadMoreResultsFooter = inflater.inflate(R.layout.loading_more_results_footer_view, this.listView.getRefreshableView(), false);
			}
			this.listView.getRefreshableView().addFooterView(this.mLoadMoreResultsFooter);
		}
    }
    
    private synchronized void loadActivities(ArrayList<Activity>arr){
    	if (this.mLoadMoreResultsFooter != null){
    		this.listView.getRefreshableView().removeFooterView(this.mLoadMoreResultsFooter);
    	}
    	
    	// Index 1 means the first page after a reset, so these rows replace the list instead of
    	// being appended.
    	if (this.pageResultsIndex == 1){
			this.adapter.clear();
		}
		this.adapter.addAll(arr);
		this.adapter.notifyDataSetChanged();
		
		// An empty adapter hides the list and shows the no-activity text in its place.
		if (this.adapter.getCount() == 0){
			this.tvNoRecordsFound.setVisibility(View.VISIBLE);
			this.tvNoRecordsFound.setText(R.string.timelineNoActivityCellText);
			this.listView.setVisibility(View.GONE);
		} else {
			this.listView.setVisibility(View.VISIBLE);
			this.tvNoRecordsFound.setVisibility(View.GONE);
		}
    }
    
    /*
     * EndlessScrollListenerDelegate
     */
    @Override
	public void searchMoreResults() {
    	// More is fetched only when at least 50 rows are loaded, so a first page with fewer rows
    	// never triggers another request.
    	if (this.adapter.getCount() >= 50){
    		this.loadData();
		}
	}
    
    /*
	 * SyncHandlerDelegate
	 */
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Responses that arrive after the fragment is detached are ignored.
		if (this.isAdded()){
			if (success){
				// Only this fragment's own handler advances the page. The index is incremented
				// before the rows are handed over, so the first page is seen with index 1.
				if (handler == this.handlerGetUserActivity){
					this.pageResultsIndex ++;
					this.loadActivities(this.handlerGetUserActivity.getActivities());
				}
			} else {
				if (this.mLoadMoreResultsFooter != null){
					this.listView.getRefreshableView().removeFooterView(this.mLoadMoreResultsFooter);
				}
				// Cancelled requests, such as one cancelled in onPause, end silently. Otherwise
				// the handler's message is shown, or a generic connection error when that message
				// is null or empty.
				if (!handler.getCancelled()){
					if (handler.getErrorMessage() != null 
							&& handler.getErrorMessage().length() > 0){
						Globals.showDialog(getActivity(),R.string.error, handler.getErrorMessage());
					} else {
						Globals.showDialog(getActivity(),R.string.error, R.string.connectionErrorMsg);
					}
				}
			}
			
			// Stops the pull-to-refresh indicator after success and after failure.
			this.listView.onRefreshComplete();
		}
	}
}
