/*
 * Shows the signed-in user's name and a button that sends a logout request through
 * SyncHandlerLogout while a spinner dialog is shown. On success syncDone clears the stored user,
 * replaces the container with IntroFragment and tracks a confirmation screen view. On failure it
 * shows the handler's error message, or a generic connection error when that is empty, unless the
 * handler was cancelled; in every case the handler reference is dropped and the dialog dismissed.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerLogout;

//#########################################
//# Profile Close Session 
//#########################################
public class ProfileCloseSessionFragment extends BaseFragment implements SyncHandlerDelegate {
	/**
	 * Created on each button click and cleared both in onStop and once a result arrives.
	 */
	private ProgressDialog progessDialog = null;
	private SyncHandlerLogout handlerLogout = null;
	
	
	//###################
	//# - STARTUP
	//###################	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_close_session, container, false);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Set user name
		final TextView tvUserName = (TextView)view.findViewById(R.id.tvUserName);
		tvUserName.setText(Globals.getUserName());

		// Set button handler
		final Button btnClose = (Button)view.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Send logout request
				progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
				// A new handler is made per click; syncDone compares against this reference, so
				// only the latest request can trigger the logout steps.
				handlerLogout = new SyncHandlerLogout(getActivity(), ProfileCloseSessionFragment.this);
				handlerLogout.start();
			}
		});
	}

	@Override
	public void onStop() {		
		// Only the dialog is dismissed here; the logout request itself keeps running.
		if (progessDialog!=null) {
			progessDialog.dismiss();
			progessDialog = null;
		}
		
		super.onStop();
	}
	

	//###################
	//# - LIFECYCLE
	//###################

	@Override
	public void onResume() {
		super.onResume();

		// Analytics
		WRAnalytics.trackScreenView("And_Close-session");
	}
	
	
	//####################
	//# - SyncHandlerDelegate
	//####################
	
	public void syncDone(boolean success, SyncHandler handler) {
		// Results arriving after the fragment is detached are ignored, since the dialogs and
		// transitions below need the activity.
		if (isAdded()) {
			if (success) {
				if (handler == handlerLogout) {
					// Clear local user data
					UserManagerWeRide.getInstance().clearUser();

					// Clear fragments and move to intro
					WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, new IntroFragment(), "fragment-intro", false);
					
					// Analytics
					WRAnalytics.trackScreenView("And_Close-session-ok");
				}
		    } else {
		    	// Cancelled requests show nothing; otherwise the handler's non-empty message wins
		    	// over the generic connection error.
		    	if (!handler.getCancelled()) {
					if (handler.getErrorMessage() != null &&
						handler.getErrorMessage().length() > 0) {
										
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					}
					else
					{
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}
		    	}
		    }
			
			// Dropping the reference after any outcome lets a stale result from an earlier handler
			// fail the equality check above.
			if (handler == handlerLogout) {
				handlerLogout = null;
			}

			if (progessDialog!=null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
	}
}
