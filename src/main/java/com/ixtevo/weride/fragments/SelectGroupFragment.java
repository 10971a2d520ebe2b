/*
 * Lists groups for the current user and passes the tapped Group to an optional listener. Each
 * onResume clears the list, shows a spinner and starts a group search for Globals.getUserID(),
 * filtered by publicFilter. syncDone adds the results, skipping public groups when
 * onlyPrivateGroups is set. onPause cancels a search that is still running. The setters are read
 * only when a load starts, so they affect the next onResume.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.adapters.GroupsAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerSearchGroups;

public class SelectGroupFragment extends BaseFragment implements SyncHandlerDelegate {
	
	private ProgressDialog progessDialog = null;
    private GroupsAdapter adapter = null;
    private SyncHandlerSearchGroups handlerGroups = null;
    /**
     * When true, only groups whose getIsPublic() is false are shown; this filter is applied
     * locally after the search returns.
     */
    private boolean onlyPrivateGroups = false;
    private OnValueSelectedListener listener = null;
    /**
     * Passed to the search unchanged on each load; empty by default.
     */
    private String publicFilter = "";
    
    public OnValueSelectedListener getListener() {
		return listener;
	}

    public void setOnlyPrivateGroups(boolean onlyPrivateGroups) {
		this.onlyPrivateGroups = onlyPrivateGroups;
	}

	public void setListener(OnValueSelectedListener listener) {
		this.listener = listener;
	}

	public String getPublicFilter() {
		return publicFilter;
	}

	public void setPublicFilter(String publicFilter) {
		this.publicFilter = publicFilter;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (adapter == null)
        	adapter = new GroupsAdapter(getActivity());
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_select_group, container, false);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {	
        super.onViewCreated(view, savedInstanceState);
        
        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Automatic notification is off, so syncDone adds all matching groups and refreshes the
        // list once.
        adapter.setNotifyOnChange(false);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	doItemClick(position);
            }
        });
    }

    @Override
    public void onResume() {
    	super.onResume();
    	WRAnalytics.trackScreenView("And_Select-group");
    	
        // Loads on every resume, so coming back to this screen repeats the search.
        loadData();
    }

    @Override
    public void onPause() {
    	// Stops a running search; syncDone shows no error dialog for a cancelled handler.
    	if (handlerGroups != null) {
    		handlerGroups.cancel();
    		handlerGroups = null;
    	}
    	
    	super.onPause();
    }

    private void loadData() {
    	progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
    	
    	// Clears old rows so the results of this search replace the earlier list instead of adding
    	// to it.
    	adapter.clear();

    	if (handlerGroups == null)
    		handlerGroups = new SyncHandlerSearchGroups(getActivity(), this);
    	handlerGroups.setGroupUserID(Globals.getUserID());
    	handlerGroups.setIsPublic(publicFilter);
    	handlerGroups.start();
    }
    
    private void doItemClick(int pos){
    	// Ignores positions outside the adapter's range.
    	if (pos < 0 || pos >= adapter.getCount())
    		return;
    	
    	Group group = adapter.getItem(pos);
    	
    	if (listener != null)
    		listener.onValueSelected(group);
    }
    
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		if (isAdded()) {
			if (success) {
				if (handler == handlerGroups){
					for (Group group : handlerGroups.getGroups()) {
	    				// With onlyPrivateGroups set, a result of three groups where one is public
	    				// shows two rows; without it, all three are added.
	    				if (onlyPrivateGroups) {
	    					if (group.getIsPublic() == false)
	    						adapter.add(group);
	    				} else
	    					adapter.add(group);
					}
                    adapter.notifyDataSetChanged();
				}
			} else {
				// Cancelled searches end silently; other failures show the handler's message, or a
				// generic connection error when that message is empty.
				if (handler.getCancelled() == false) {
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
            			Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					else
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}
			
			// The handler and spinner are reset after both success and failure, so the next load
			// builds a new handler.
			if (handler == handlerGroups)
				handlerGroups = null;
	        if (progessDialog != null) {
	            progessDialog.dismiss();
	            progessDialog = null;
	        }
		}
	}
}
