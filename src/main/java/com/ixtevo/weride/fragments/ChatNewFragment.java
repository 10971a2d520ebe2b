/*
 * Lets the user create a new chat topic in a group by entering a title. The group ID must be set
 * before sending; it defaults to 0. Send checks that the title is not empty, shows a spinner and
 * starts an add-chat handler. syncDone shows a toast and pops back on success, or shows an error
 * dialog. onStop cancels a request that is still running.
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
import com.ixtevo.weride.sync.SyncHandlerAddChat;
import com.ixtevo.weride.sync.SyncHandlerDelegate;

public class ChatNewFragment extends BaseFragment implements
		SyncHandlerDelegate {
	private EditText edTitulo = null;
	private ProgressDialog progessDialog = null;
	private SyncHandlerAddChat handlerAddChat = null;
	private int groupID = 0;

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_new, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		edTitulo = (EditText) view.findViewById(R.id.edTitulo);
		Button btnSend = (Button) view.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a truly empty title is rejected, so a title made only of spaces is still
				// sent.
				if (edTitulo.getText().toString().length() == 0) {
					Globals.showDialog(getActivity(), R.string.error,
							R.string.newTopicErrorMessage);
				} else {
					// The keyboard is hidden only while the title field still has focus.
					if (edTitulo.isFocused())
						AndroidUtils.hideKeyboard(getActivity(), edTitulo);

					progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
					handlerAddChat = new SyncHandlerAddChat(getActivity(), ChatNewFragment.this);
					// The handler takes the ID as text, so group 12 is sent as "12".
					handlerAddChat.setGroupID(String.valueOf(groupID));
					handlerAddChat.setTitle(edTitulo.getText().toString());
					handlerAddChat.start();
				}
			}
		});

		// Focuses the title and opens the keyboard as soon as the view exists.
		edTitulo.requestFocus();
		AndroidUtils.showKeyboard(getActivity(), edTitulo);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		WRAnalytics.trackScreenView("And_create-new-group-chat");
	}

	@Override
	public void onStop() {
		// A showing spinner means a send is in flight, so it is cancelled and the dialog removed
		// before the fragment stops.
		if (progessDialog != null) {
			if (handlerAddChat != null) {
				handlerAddChat.cancel();
				handlerAddChat = null;
			}

			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results that arrive after the fragment is detached are ignored, since there is no
		// activity to show them.
		if (!isAdded())
			return;
		if (success) {
			if (handler == handlerAddChat) {
				Toast.makeText(getActivity(), R.string.newConversationCreatedCorrectlyMessage, Toast.LENGTH_SHORT).show();
				getFragmentManager().popBackStack();
			}
		} else if (!handler.getCancelled()) {
			if ((handler.getErrorMessage() != null)
					&& (handler.getErrorMessage().length() > 0))
				Globals.showDialog(getActivity(), R.string.error,
						handler.getErrorMessage());
			else
				Globals.showDialog(getActivity(), R.string.error,
						R.string.connectionErrorMsg);
		}

		// Clearing the handler lets a later tap on Send start a new request.
		if (handler == handlerAddChat)
			handlerAddChat = null;

		if (progessDialog != null) {
			progessDialog.dismiss();
			progessDialog = null;
		}
	}
}
