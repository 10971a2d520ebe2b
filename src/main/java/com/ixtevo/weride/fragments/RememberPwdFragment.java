/*
 * Sends a password-reminder request for the entered email and returns to the previous screen once
 * the request succeeds. The click handler starts a SyncHandlerRememberPwd behind a spinner,
 * syncDone reports success with a toast or failure with a dialog, and onStop cancels a request
 * still in flight.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerRememberPwd;

public class RememberPwdFragment extends BaseFragment implements SyncHandlerDelegate {

	private EditText edEmail = null;
	private ProgressDialog progessDialog = null;
	/**
	 * A new instance is made for each request and cleared in syncDone, so onStop cancels only the
	 * request still in flight.
	 */
	private SyncHandlerRememberPwd handlerRememberPwd = null;
	
	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Remember-password");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_remember_pwd, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		edEmail = (EditText) view.findViewById(R.id.edEmail);
		Button btnRemember = (Button) view.findViewById(R.id.btnRemember);
	
		btnRemember.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only emptiness is checked here; no format check is made before sending.
				if (edEmail.getText().toString().length() == 0)
					Globals.showDialog(getActivity(), R.string.error, R.string.clickHere);
				else {
				
					progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
					handlerRememberPwd = new SyncHandlerRememberPwd(getActivity(), RememberPwdFragment.this);
					handlerRememberPwd.setEmail(edEmail.getText().toString());
					handlerRememberPwd.start();
					
				}
			}
		});
		
		// Focus and the keyboard go to the email field as soon as the view is ready.
		edEmail.requestFocus();
		AndroidUtils.showKeyboard(getActivity(), edEmail);
			
	}

	

	@Override
	public void onStop() {
		// A spinner exists only while a request runs; cancelling it makes syncDone skip the error
		// dialog.
		if (this.progessDialog != null) {
			if (handlerRememberPwd != null)
				handlerRememberPwd.cancel();
			
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}
	
	@Override
	public void syncDone(boolean result, SyncHandler handler) {
		
		if (isAdded()) {
			if (result == true) {
				
				if (handler == handlerRememberPwd) {
					Toast.makeText(this.getActivity(), getString(R.string.mailSent_msg) + ". " + getString(R.string.mailSent_msg2), Toast.LENGTH_LONG).show();
					// Popping the back stack returns to the screen that opened this one.
					this.getActivity().getSupportFragmentManager().popBackStack();
				}
			} else {
			
				if (!handler.getCancelled()) {
				
					// Falls back to the generic connection message when the handler's message is
					// null or empty.
					if (((handler.getErrorMessage() != null) && handler.getErrorMessage().length() > 0)) 
						Globals.showDialog(this.getActivity(), R.string.error, handler.getErrorMessage());
					else 
						Globals.showDialog(this.getActivity(), R.string.error, R.string.connectionErrorMsg);
					
				}
			}
			
			// The reference and the spinner are cleared for every result, success or failure.
			if (handler == handlerRememberPwd)
				handlerRememberPwd = null;
			
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
			
		}
		
	}
	
}
