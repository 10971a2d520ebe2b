/*
 * Lets the user type a message to a group's administrator and sends it with
 * SyncHandlerSendGroupMessage. The button checks for text, hides the keyboard, shows a spinner and
 * starts the handler. syncDone then reports the result and, on success, pops this fragment off the
 * back stack. onStop cancels a pending send. setGroup must be called before the button is pressed.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerSendGroupMessage;

public class GroupMessageFragment extends BaseFragment implements
																	SyncHandlerDelegate {

	private EditText edMensaje = null;
	
	/**
	 * Not null only while a send started here is pending; onStop and syncDone both use that to
	 * decide on cleanup.
	 */
	private ProgressDialog progessDialog = null;
	private SyncHandlerSendGroupMessage handlerSendGroupMessage = null;

	private Group group = null;
	
	
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_group_message, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	edMensaje = (EditText)view.findViewById(R.id.edMensaje);

    	Button btnSendMessage = (Button)view.findViewById(R.id.btnSendMessage);
    	btnSendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only empty text is rejected; a message of just spaces passes and is sent.
				if (edMensaje.getText().toString().length() == 0) {
					Globals.showDialog(getActivity(), R.string.error, R.string.newTopicNameMissingErrorMessage);
				} else {
					if (edMensaje.isFocused()) {
						AndroidUtils.hideKeyboard(getActivity(), edMensaje);
					}
					
                	progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
                	// The fragment is passed as delegate, so the handler's result arrives in
                	// syncDone.
                	handlerSendGroupMessage = new SyncHandlerSendGroupMessage(getActivity(), GroupMessageFragment.this);
                	handlerSendGroupMessage.setGroupID(group.getGroupID());
                	handlerSendGroupMessage.setMessage(edMensaje.getText().toString());
                	handlerSendGroupMessage.start();
				}
			}
    	});
    	
    } 

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_send_message_to_group_administrator");
	}

	@Override
	public void onStop() {
		// Cleanup runs only while the spinner is showing, meaning a send is pending. The handler
		// is cancelled and both fields are reset, so a later syncDone neither matches nor
		// dismisses anything.
		if (progessDialog != null) {
			if (handlerSendGroupMessage != null) {
				handlerSendGroupMessage.cancel();
				handlerSendGroupMessage = null;
			}
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// If the fragment is no longer attached, the result is dropped and the fields are left
		// untouched.
		if (this.isAdded()) {
	        if (success) {
	        	// The identity check ignores results from any handler other than the current send.
	        	if (handler == handlerSendGroupMessage) {
					Globals.showDialog(getActivity(), R.string.sendMessage, R.string.messageSent);
					getFragmentManager().popBackStack();
	        	}
	    	} else {
	            // A cancelled send shows no error. Otherwise the handler's own message is
	            // preferred, and the generic connection error is used when that message is null or
	            // empty.
	            if(!handler.getCancelled()) {
	            	if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
	            		Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
	            	} else {
	            		Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
	            	}
	            }
	        }
			// The field is reset whether the send succeeded or failed, so the next tap starts a
			// fresh handler.
			if (handler == handlerSendGroupMessage) {
				handlerSendGroupMessage = null;
			}
	
	        if (progessDialog != null) {
	        	progessDialog.dismiss();
	        	progessDialog = null;
	        }
		}
    }
}
