package com.ixtevo.weride.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.R;
import com.ixtevo.weride.interfaces.UserManagerLoginDelegate;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.User;

/**
 * Asks for the password of the existing account whose mail the Facebook login uses (error 402),
 * then asks the server to join both. The caller sets userFacebookData and facebookID before
 * show(); the result goes to the delegate given here, through onMergeWeRideFacebookAccounts or
 * its error callback.
 */
public class EnterYourPasswordDialogFragment extends DialogFragment {

	User userFacebookData = null;
	String facebookID = "";
	private UserManagerLoginDelegate delegate = null;
	private EditText edPassword = null;
	private boolean restoredWithoutDelegate = false;

	public EnterYourPasswordDialogFragment() {
	}

	public EnterYourPasswordDialogFragment(UserManagerLoginDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recreated by the platform: the delegate and Facebook data cannot be restored.
		restoredWithoutDelegate = savedInstanceState != null && delegate == null;
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_enter_your_password, null);
		edPassword = (EditText) view.findViewById(R.id.edMergePassword);

		// The OK listener is replaced in onStart, so an empty password keeps the dialog open.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.attention)
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AndroidUtils.hideKeyboard(getActivity(), edPassword);
						dialog.dismiss();
					}
				})
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (restoredWithoutDelegate) {
			dismiss();
			return;
		}

		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog == null) {
			return;
		}
		Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = edPassword.getText().toString();
				if (password.length() == 0) {
					edPassword.setError(getString(R.string.passwordRequired));
					return;
				}

				AndroidUtils.hideKeyboard(getActivity(), edPassword);
				UserManagerWeRide.getInstance(getActivity()).mergeWeRideAndFacebookAccounts(userFacebookData, facebookID, password, delegate);
				dismiss();
			}
		});
	}
}
