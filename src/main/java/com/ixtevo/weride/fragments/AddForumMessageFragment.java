/*
 * Composes a forum post, optionally with a picture, a route, or both, and sends it through
 * SyncHandlerAddForumMessage. A picture arrives through onActivityResult (request code 0 for the
 * camera, 1 for the gallery), and a route arrives through onSelectRoute from the route menu
 * fragment. Both only set fields, which the send button reads when it builds the handler. The send
 * shows a spinner, and syncDone clears the handler and spinner and closes the screen on success.
 * onStop cancels a send still in flight.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectRouteListener;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddForumMessage;
import com.ixtevo.weride.sync.SyncHandlerDelegate;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class AddForumMessageFragment extends BaseFragment implements SyncHandlerDelegate, OnSelectRouteListener{
	
    private final String TAG = AddForumMessageFragment.class.getSimpleName();

    private EditText edMensaje = null;
    private TextView tvMessageCharCounter = null;
    private View lAttachment = null;
    private File pictureFile = null;
    private File capturedPictureFile = null;
    /**
     * True only when pictureFile is the file this fragment created for the camera, so clearing the
     * attachment may delete it; gallery files are never deleted here.
     */
    private boolean pictureIsCaptured = false;
    /**
     * Zero means no route is attached; any positive value is sent as the route ID.
     */
    private int routeID = 0;

    private ProgressDialog progessDialog = null;
    private SyncHandlerAddForumMessage handlerAddForumMessage = null;
    
	/**
	 * Set by the caller before sending; it goes to the handler as the forum ID string, so the
	 * default 0 is sent as "0".
	 */
	private int chatID = 0;

	public int getChatID() {
		return chatID;
	}
	public void setChatID(int chatID) {
		this.chatID = chatID;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
        WRAnalytics.trackScreenView("And_add-forum-post");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_forum_message, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Button btnAddMessage = (Button)view.findViewById(R.id.btnAddMessage);
        ImageButton btnMasSelFoto = (ImageButton)view.findViewById(R.id.btnMasSelFoto);
        ImageButton btnMasCaptura = (ImageButton)view.findViewById(R.id.btnMasCaptura);
        ImageButton btnMasRoute = (ImageButton)view.findViewById(R.id.btnMasRoute);
        ImageButton btnDeleteAttach = (ImageButton)view.findViewById(R.id.btnDeleteAttach);
        lAttachment = view.findViewById(R.id.lAttachment);
        edMensaje = (EditText)view.findViewById(R.id.edMensaje);
        tvMessageCharCounter = (TextView)view.findViewById(R.id.tvMessageCharCounter);

        edMensaje.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against 140, e.g. 25 typed characters give "25/140";
                // Locale.US keeps the digits ASCII whatever the device locale.
                String sCounter = String.format(java.util.Locale.US, "%d/140", s.length());
                tvMessageCharCounter.setText(sCounter);
            }
        });

        btnAddMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Only a zero-length message is rejected; text made only of spaces passes, since
                // it is not trimmed.
                if (edMensaje.getText().toString().length() == 0){
                    Globals.showDialog(getActivity(), R.string.error, R.string.newTopicNameMissingErrorMessage);
                }
                else{
                    if (edMensaje.isFocused()){
                        AndroidUtils.hideKeyboard(getActivity(), edMensaje);
                    }

                    // Kept in a field so onStop and syncDone can dismiss it; a non-null spinner
                    // also marks a send as pending.
                    progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);

                    handlerAddForumMessage = new SyncHandlerAddForumMessage(getActivity(), AddForumMessageFragment.this);
			        handlerAddForumMessage.setForumID(String.valueOf(chatID));
			        handlerAddForumMessage.setMessage(edMensaje.getText().toString());
			        // The combined case must be tested first, or the route-only branch would take
			        // it; with neither attachment no type is set, so the handler's own default
			        // applies.
			        if(routeID > 0 && pictureFile != null){
			            handlerAddForumMessage.setType("4");
			            handlerAddForumMessage.setRouteID(String.valueOf(routeID));
				        handlerAddForumMessage.setPictureData(Globals.getPictureToSend(getActivity(), pictureFile));
			        }
			        else if (routeID > 0){
			            handlerAddForumMessage.setType("1");
			            handlerAddForumMessage.setRouteID(String.valueOf(routeID));
			        }
			        else if(pictureFile != null){
			            handlerAddForumMessage.setType("2");
				        handlerAddForumMessage.setPictureData(Globals.getPictureToSend(getActivity(), pictureFile));
			        }
			        // The outcome comes back asynchronously through syncDone.
			        handlerAddForumMessage.start();
                }
			}
		});

        btnMasCaptura.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFoto();
			}
		});

        btnMasSelFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.pictureChoose(AddForumMessageFragment.this, getActivity());
			}
		});

        btnDeleteAttach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the picture and the route together. Only a camera picture file is deleted;
				// if deleting it fails, nothing is reset and the panel stays visible.
				if (pictureFile == null || !pictureIsCaptured || pictureFile.delete()) {
					pictureFile = null;
					routeID = 0;
					lAttachment.setVisibility(View.GONE);
				}
			}
		});

        btnMasRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSelectRoute();
			}
		});
	}

    @Override
    public void onStop() {
        // Only a pending send is cancelled; if the cancelled handler still reports, syncDone shows
        // no error because getCancelled is true, and the handler no longer matches the nulled
        // field.
        if (progessDialog != null){
            if (handlerAddForumMessage != null){
                handlerAddForumMessage.cancel();
                handlerAddForumMessage = null;
            }
            progessDialog.dismiss();
            progessDialog = null;
        }
        super.onStop();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled camera or gallery activity leaves the earlier attachment as it was.
		if (resultCode == Activity.RESULT_OK){
			switch(requestCode){
			// Request code 0 comes from doFoto. The camera wrote into the file created there,
			// which now becomes the picture to send.
			case 0: //camara
				try{
	            	// capturedPictureFile was set in doFoto before the camera started, so it
	            	// already holds the camera's output here.
	            	pictureFile = capturedPictureFile;
	            	pictureIsCaptured = true;
	            	System.out.println(pictureFile.toString() + " captured");
	            	lAttachment.setVisibility(View.VISIBLE);
				}
				catch (Exception ex){
                    Globals.handleException(getActivity(), TAG, ex);
				}
				break;
			case 1: //Galeria
		        try{
		            // The gallery URI is turned into a file path; if that throws, pictureFile
		            // keeps its previous value and the panel stays as it was.
		            pictureFile = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
		            pictureIsCaptured = false;
	            	lAttachment.setVisibility(View.VISIBLE);
		        }
		        catch (Exception ex){
                    Globals.handleException(getActivity(), TAG, ex);
		        }
				break;
			}
		}
	}

    @Override
    public void onSelectRoute(Route route) {
        // The route ID string is parsed to int, so a non-numeric ID throws NumberFormatException
        // here.
        routeID = Integer.parseInt(route.getID());
        lAttachment.setVisibility(View.VISIBLE);
    }

	private void doFoto(){
        try {
            // The target file is created before the camera starts, so the camera has somewhere to
            // write; null is treated as no external storage.
            capturedPictureFile = AndroidUtils.createImageFile("WeRide");
            if (capturedPictureFile == null){
                Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
            }
            else {

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedPictureFile));
                // The size limit is 1024 × 1024 / 2 = 524288 bytes, passed as a long.
                cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (1024L * 1024) / 2);

                // Request code 0 matches the camera case in onActivityResult.
                startActivityForResult(cameraIntent, 0);
            }
        }
        catch (IOException ex) {
            Globals.handleException(getActivity(), TAG, ex);
        }
	}

    private void doSelectRoute(){
        AddRoutesMenuForumMessageFragment fr = new AddRoutesMenuForumMessageFragment();
        // Registering this fragment lets the chosen route come back through onSelectRoute.
        fr.setOnSelectedListener(this);
        WRUtils.FragmentTransition((BaseActivity) getActivity(),
                R.id.container, fr,
                "fragment-add-routes-menu-forum-message", true);
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // A reply can arrive after the fragment is detached, when getActivity would give no
        // activity for the dialogs, so everything is skipped then.
        if (isAdded()){
            if (success) {
                // Only a success from the current handler shows the confirmation and pops this
                // screen off the back stack.
                if (handler == handlerAddForumMessage) {
                    Globals.showDialog(getActivity(), R.string.newTopicMessage, R.string.newTopicSentMessage);
                    getFragmentManager().popBackStack();
                }
            }
            else {
                if (!handler.getCancelled()) {
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }

            // The field is cleared only for the matching handler, so the reply from a replaced
            // handler cannot null the current one.
            if (handler == handlerAddForumMessage){
                handlerAddForumMessage = null;
            }
            if (progessDialog != null){
                progessDialog.dismiss();
                progessDialog = null;
            }
        }
    }
}
