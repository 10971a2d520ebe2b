/*
 * Shows the current user's friends in a list and passes the tapped User to an optional listener.
 * Each onResume clears the list, shows a spinner dialog and starts a friends lookup. syncDone
 * fills the adapter and closes the spinner, and onPause cancels a lookup that is still running.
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
import com.ixtevo.weride.adapters.FriendsAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetFriends;

public class SelectFriendFragment extends BaseFragment implements SyncHandlerDelegate {
	
	private ProgressDialog progessDialog = null;
    private FriendsAdapter adapter = null;
    private SyncHandlerGetFriends handlerFriends = null;
    private OnValueSelectedListener listener = null;
    
    public OnValueSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnValueSelectedListener listener) {
		this.listener = listener;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The null check keeps an adapter that already exists instead of replacing it.
        if (adapter == null)
        	adapter = new FriendsAdapter(getActivity(), false, false);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_select_friend, container, false);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {	
        super.onViewCreated(view, savedInstanceState);
        
        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Automatic notification is off, so syncDone can add every user and then refresh the list
        // once.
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
    	WRAnalytics.trackScreenView("And_Select-friend");
    	
        // Loads on every resume, so coming back to this screen fetches the friends again.
        loadData();
    }

    @Override
    public void onPause() {
    	// Stops a running lookup; syncDone shows no error dialog for a cancelled handler.
    	if (handlerFriends != null) {
    		handlerFriends.cancel();
    		handlerFriends = null;
    	}
    	
    	super.onPause();
    }

    private void loadData() {
    	progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
    	
    	// Clears old rows before the request so the new results are not appended to the previous
    	// ones.
    	adapter.clear();

    	if (handlerFriends == null)
    		handlerFriends = new SyncHandlerGetFriends(getActivity(), this);
    	handlerFriends.start();
    }
    
    private void doItemClick(int pos){
    	// Ignores positions outside the adapter's range.
    	if (pos < 0 || pos >= adapter.getCount())
    		return;
    	
    	User user = adapter.getItem(pos);
    	
    	if (listener != null)
    		listener.onValueSelected(user);
    }
    
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// While detached, nothing is touched, including the spinner dialog and the handler
		// reference.
		if (isAdded()) {
			if (success) {
				if (handler == handlerFriends){
					for (User user: handlerFriends.getUsers())
						adapter.add(user);
                    adapter.notifyDataSetChanged();
				}
			} else {
				if (handler.getCancelled() == false) {
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
            			Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					else
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}
			
			// The handler and spinner are reset after both success and failure, so the next load
			// builds a new handler.
			if (handler == handlerFriends)
				handlerFriends = null;
	        if (progessDialog != null) {
	            progessDialog.dismiss();
	            progessDialog = null;
	        }
		}
	}
}
