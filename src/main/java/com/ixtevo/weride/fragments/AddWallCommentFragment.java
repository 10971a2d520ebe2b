/*
 * Lets the user type a comment for one wall and sends it through SyncHandlerAddWallComment,
 * closing the screen once the send succeeds. The caller sets wallID and groupID before showing the
 * fragment, and the send button copies them, along with the typed text, into a new handler that
 * reports to syncDone. The send click, onStop and syncDone share the handler and progress dialog
 * fields: onStop cancels a pending send, and syncDone clears both fields when a result arrives.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddWallComment;
import com.ixtevo.weride.sync.SyncHandlerDelegate;

import java.util.Locale;

public class AddWallCommentFragment extends BaseFragment implements SyncHandlerDelegate{

    private EditText edMensaje = null;
    private TextView tvMessageCharCounter = null;
    private ProgressDialog progessDialog = null;
    private SyncHandlerAddWallComment handlerAddWallComment = null;
    /**
     * Sent as text, so 42 becomes "42"; stays 0 until setWallID is called.
     */
    private int wallID=0;
    private String groupID="";

    public int getWallID() {
        return wallID;
    }

    public void setWallID(int wallID) {
        this.wallID = wallID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public AddWallCommentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_wall_comment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        edMensaje = (EditText) view.findViewById(R.id.edMensaje);
        tvMessageCharCounter = (TextView) view.findViewById(R.id.tvMessageCharCounter);
        Button btnAddMessage = (Button) view.findViewById(R.id.btnAddMessage);
        edMensaje.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against 140, so five characters give "5/140"; nothing
                // here stops typing past 140.
                String sCounter = String.format(Locale.US, "%d/140", s.length());
                tvMessageCharCounter.setText(sCounter);
            }
        });

        btnAddMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty field is rejected, so text made only of spaces passes
                // this check and is sent.
                if (edMensaje.getText().toString().length() == 0) {
                    Globals.showDialog(getActivity(), R.string.warning, R.string.newPostWarningMsg);
                } else {
                    if (edMensaje.isFocused()) {
                        AndroidUtils.hideKeyboard(getActivity(), edMensaje);
                    }
                    // A non-null dialog reference also marks a send in progress, and onStop relies
                    // on that.
                    progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
                    // This fragment is the delegate, so the result arrives in syncDone; each send
                    // builds a new handler.
                    handlerAddWallComment = new SyncHandlerAddWallComment(getActivity(), AddWallCommentFragment.this);
                    handlerAddWallComment.setTheWallID(String.valueOf(wallID));
                    handlerAddWallComment.setGroupID(groupID);
                    handlerAddWallComment.setMessage(edMensaje.getText().toString());
                    handlerAddWallComment.start();
                }
            }
        });

    }

    @Override
    public void onStop() {
        // Leaving the screen while a send is running cancels the request and dismisses the
        // spinner.
        if (progessDialog != null) {
            if (handlerAddWallComment != null) {
                handlerAddWallComment.cancel();
                handlerAddWallComment = null;
            }
            progessDialog.dismiss();
            progessDialog = null;
        }
        super.onStop();
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {

        // When the fragment is no longer attached, no dialog or back-stack change is attempted and
        // the fields are left untouched.
        if (isAdded()) {
            if (success) {
                // The identity check means only the handler from the latest send closes the
                // screen.
                if (handler == handlerAddWallComment) {
                    getFragmentManager().popBackStack();
                }
            } else {
                // A cancelled send, such as one cancelled by onStop, ends silently; otherwise the
                // handler's own error text is preferred over the generic connection error.
                if (!handler.getCancelled()) {
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }

            // Cleared on both success and failure, so the next send starts with a fresh handler
            // and onStop finds nothing to cancel.
            if (handler == handlerAddWallComment) {
                handlerAddWallComment = null;
            }

            if (progessDialog != null) {
                progessDialog.dismiss();
                progessDialog = null;
            }
        }
    }
}
