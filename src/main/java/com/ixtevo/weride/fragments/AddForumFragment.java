/*
 * Lets the user type a title for a new forum thread in a group and sends it through a
 * SyncHandlerAddForum. A button press rejects empty text; otherwise it hides the keyboard, shows a
 * progress dialog and starts the request with groupID as a string. syncDone reports the outcome,
 * pops back to the previous screen on success and dismisses the dialog. The dialog and handler
 * fields are shared with onStop, which cancels a request still running when the fragment stops.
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
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddForum;
import com.ixtevo.weride.sync.SyncHandlerDelegate;

public class AddForumFragment extends BaseFragment implements SyncHandlerDelegate {
	
	private EditText edMensaje = null;
	private ProgressDialog progessDialog = null;
	private SyncHandlerAddForum handlerAddForum = null;
	
	/**
	 * Group the thread is created in; unless setGroupID is called before the button is pressed, 0
	 * is sent, for example as "0".
	 */
	private int groupID = 0;
	
	public int getGroupID(){
		return this.groupID;
	}
	
	public void setGroupID(int id){
		this.groupID = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_forum, container, false);
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		WRAnalytics.trackScreenView("And_add-forum-thread");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.edMensaje = (EditText) view.findViewById(R.id.edMensaje);
		final Button btnAddMessage = (Button) view.findViewById(R.id.btnAddMessage);
		
		btnAddMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only zero-length text is rejected; any other text, whitespace included, is sent
				// as the title.
				if (edMensaje.getText().toString().length() == 0){
					Globals.showDialog(getActivity(), R.string.error, R.string.newTopicNameMissingErrorMessage); 
				} else {
					if (edMensaje.isFocused()){
						AndroidUtils.hideKeyboard(getActivity(), edMensaje);
					}
					
					// Each valid press creates a new dialog and handler and replaces the
					// references held in the fields.
					progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
					handlerAddForum = new SyncHandlerAddForum(getActivity(),AddForumFragment.this);
					handlerAddForum.setGroupID(String.valueOf(groupID));
					handlerAddForum.setTitle(edMensaje.getText().toString());
					handlerAddForum.start();
				}
			}
		});
	}
	
	@Override
	public void onStop() {
		// A non-null dialog marks a request in flight. It is cancelled and both references are
		// cleared, so a late syncDone finds no matching handler.
		if (this.progessDialog != null){
			if (this.handlerAddForum != null){
				this.handlerAddForum.cancel();
				this.handlerAddForum = null;
			}
			
			this.progessDialog.dismiss();
			this.progessDialog = null;
		}
		
		super.onStop();
	}
	
	/*
	 * SyncHandlerDelegate
	 */
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		if (this.isAdded()){
			if (success){
				// A success from any other handler shows nothing, but still dismisses the dialog
				// below.
				if (handler == this.handlerAddForum){
					Globals.showDialog(getActivity(), R.string.newTopicMessage, R.string.newTopicSentMessage);
					this.getFragmentManager().popBackStack();
				}
			} else {
				// A cancelled request, such as one stopped in onStop, shows no error.
				if (!handler.getCancelled()){
					if (handler.getErrorMessage() != null 
							&& handler.getErrorMessage().length() > 0){
						Globals.showDialog(getActivity(),R.string.error, handler.getErrorMessage());
					} else {
						Globals.showDialog(getActivity(),R.string.error, R.string.connectionErrorMsg);
					}
				}
			}
			
			// Clearing the field once its own handler finishes means a later onStop has nothing to
			// cancel.
			if (handler == this.handlerAddForum){
				this.handlerAddForum = null;
			}
			
			if (this.progessDialog != null){			
				this.progessDialog.dismiss();
				this.progessDialog = null;
			}
		}
	}
}
