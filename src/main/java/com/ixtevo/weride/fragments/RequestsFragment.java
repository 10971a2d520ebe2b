/*
 * Shows the user's pending ride requests in a pull-to-refresh list, filled from the
 * pending-request list cached in UserManagerWeRide. A pull, or a successful accept or reject,
 * starts SyncHandlerGetRequests. On success its result replaces the cached list, the profile
 * fragment's request counter is updated, and the adapter is rebuilt from the cache. The accept and
 * reject handlers and an optional progress dialog are passed in through setters. syncDone tells
 * completed handlers apart by reference and clears each one once it finishes.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.adapters.RequestsAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Request;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAcceptRequest;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetRequests;
import com.ixtevo.weride.sync.SyncHandlerRejectRequest;

import java.util.ArrayList;

public class RequestsFragment extends BaseFragment implements SyncHandlerDelegate  {

    private PullToRefreshListView       listView                = null;
    private RequestsAdapter             adapter                 = null;
    private SyncHandlerGetRequests      handlerGetRequests      = null;
    private SyncHandlerAcceptRequest    handlerAcceptRequest    = null;
    private SyncHandlerRejectRequest    handlerRejectRequest    = null;
    /**
     * Dismissed and cleared after the next sync completes, whether it succeeded or failed.
     */
    private ProgressDialog              progessDialog           = null;
    private User                        user                    = null;
    private boolean                     showTitle               = false;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * syncDone matches this handler by reference and sets the field to null once it completes, so
     * a new one must be set for each accept.
     */
    public void sethandlerAcceptRequest(SyncHandlerAcceptRequest handler) {
        this.handlerAcceptRequest = handler;
    }

    public void sethandlerRejectRequest(SyncHandlerRejectRequest handler) {
        this.handlerRejectRequest = handler;
    }

    public void setProgressDialog(ProgressDialog dialog) {
        this.progessDialog = dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than with the view, so loaded rows outlive view recreation
        // and onResume can check its count.
        this.adapter = new RequestsAdapter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activities,container,false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout top_bar = (RelativeLayout)view.findViewById(R.id.top_bar);
        TextView tvNoRecordsFound = (TextView)view.findViewById(R.id.tvNoRecordsFound);
        listView = (PullToRefreshListView)view.findViewById(R.id.listView);
        // The "no records" text takes the list's place while the adapter is empty.
        listView.setEmptyView(tvNoRecordsFound);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        // Hidden no matter what showTitle holds.
        top_bar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
		WRAnalytics.trackScreenView("And_Requests");

        // An empty adapter is filled from the manager's cached list, not from the network; a
        // non-empty one is only redrawn.
        if(adapter.getCount()==0) {
            refreshRequestList();
        }
        else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Only a load that is still running is cancelled. Its handler then reports as cancelled,
        // so syncDone shows no error dialog for it.
        if(listView.isRefreshing() && handlerGetRequests!=null) {
            handlerGetRequests.cancel();
        }

        super.onPause();
    }

    private void loadData() {
        // syncDone sets this field to null when a load finishes, so a fresh handler is created
        // after each completed load.
        if(handlerGetRequests==null) {
            handlerGetRequests = new SyncHandlerGetRequests(getActivity(), this);
        }

        if(adapter.getCount()==0) {
            // a placeholder item is added while the refresh indicator is turned on, then removed again
            adapter.add(new Request());
            listView.setRefreshing(true);
            adapter.clear();
        }
        else {
            listView.setRefreshing(true);
        }

        handlerGetRequests.start();
    }

    public void refreshRequestList() {
        ArrayList<Request> requests = UserManagerWeRide.getInstance().getPendingRequests();

        adapter.clear();
        // Notifications are turned off during the bulk add so the list redraws once, at the
        // explicit notify below, instead of once per row.
        adapter.setNotifyOnChange(false);
        for(Request r : requests) {
            adapter.add(r);
        }
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

    public void syncDone(boolean success, SyncHandler handler) {
        // The callback can arrive after the fragment is detached, when getActivity() would return
        // null.
        if(!isAdded()) return;

        if(success) {
            if(handler==handlerGetRequests) {
                UserManagerWeRide.getInstance().setPendingRequests(handlerGetRequests.getRequests());

                // If no fragment is registered under this tag, the counter update is skipped.
                MainProfileFragment mainProfileFragment = (MainProfileFragment)getActivity().getSupportFragmentManager().findFragmentByTag("fragment-main-profile");
                if(mainProfileFragment!=null) {
                    mainProfileFragment.updateRequestsCounter();
                }

                refreshRequestList();
            }
            else if(handler==handlerAcceptRequest) {
                // Refetches the requests so the list reflects the change the server just accepted.
                loadData();
				WRAnalytics.trackScreenView("And_request-accepted");
            }
            else if(handler==handlerRejectRequest) {
                loadData();
				WRAnalytics.trackScreenView("And_request-refused");
            }
        }
        else if(!handler.getCancelled()) {
            if(handler.getErrorMessage()!=null && handler.getErrorMessage().length()>0) {
                Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
            }
            else {
                Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
            }
        }

        // Runs on every callback that reaches this point, so the pull indicator never stays
        // spinning after a failure.
        listView.onRefreshComplete();

        // Clearing the finished handler lets loadData create a new one for the next refresh.
        if(handler==handlerGetRequests) {
            handlerGetRequests = null;
        }
        else if(handler==handlerAcceptRequest) {
            handlerAcceptRequest = null;
        }
        else if(handler==handlerRejectRequest) {
            handlerRejectRequest = null;
        }

        // Setting the field to null after dismissing means a later callback won't dismiss the same
        // dialog again.
        if(progessDialog!=null) {
            progessDialog.dismiss();
            progessDialog = null;
        }
    }
}
