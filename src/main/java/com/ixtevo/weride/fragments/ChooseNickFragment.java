/*
 * Lets a user arriving from a Facebook sign-in pick a nickname and a profile picture before that
 * login completes. Each edit resets the check state and schedules input_finish_checker, which
 * after a one-second pause calls checkUserName to start a server lookup. syncDone records the
 * lookup result, colors the user icon and calls checkButtonState, which enables the confirm button
 * only for a name that has been checked and found free. Pressing the button calls facebookLogin,
 * and its delegate callbacks either move to the main screen or report the error. The profile image
 * opens a context menu to take or pick a photo, and onActivityResult fits the photo into the image
 * view.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.UserManagerLoginDelegate;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerCheckUsername;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class ChooseNickFragment extends BaseFragment implements SyncHandlerDelegate, UserManagerLoginDelegate{
	private ImageView	mProfileImage;
	private ImageView	mUserIconImageView;
	private EditText	mUserNicknameEditText;
	private Button btnCheckNick;

	/**
	 * Holds the camera target file from the start of a capture until onActivityResult reads its
	 * path; a gallery pick replaces it with the chosen image's file.
	 */
	private File		pictureFile						= null;

	@SuppressWarnings("unused")
	private final String		TAG								= "ChooseNickFragment";
	/**
	 * The most recent username lookup; syncDone ignores any other handler, and checkUserName reads
	 * its result once userNameAlreadyChecked is true.
	 */
	private SyncHandlerCheckUsername		handlerCheckUsername = null;
	
	/**
	 * Must be set before the confirm button is pressed: the click handler writes the nickname into
	 * it and passes it to facebookLogin, and the 402 error path hands it to the password dialog.
	 */
	private User	facebookUserInfo					= null;
	private String	facebookID							= "";
	/**
	 * True when the last finished lookup found the name taken; together with
	 * userNameAlreadyChecked it decides whether the confirm button can be enabled.
	 */
	private boolean usernameCheckError = false;
	private Handler checkingHandler = new Handler();
	/**
	 * Set only by a successful lookup in syncDone and cleared on every text change, so a result
	 * for older text never enables the button for new text.
	 */
	private boolean userNameAlreadyChecked = false;

	/**
	 * Time of the latest keystroke; input_finish_checker compares it with editTimeMargin (1000 ms)
	 * so a lookup starts only once typing pauses.
	 */
	private Long last_text_edit = System.currentTimeMillis();
	private Long editTimeMargin = (long) 1000;
	
	private ProgressBar checkUsernamePB = null;

	public ChooseNickFragment() {
	}

	public void setFacebookUserInfo(User facebookUserInfo) {
		this.facebookUserInfo = facebookUserInfo;
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_nick, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mUserNicknameEditText = (EditText) view.findViewById(R.id.edChooseUserName);
		mUserNicknameEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter starts the lookup at once instead of waiting for the pause; returning
				// false leaves the key for the EditText to handle as usual.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					checkUserName(false);
				}
				return false;
			}
		});
		
		mProfileImage = (ImageView) view.findViewById(R.id.profileImage);
		mUserIconImageView = (ImageView) view.findViewById(R.id.userIconImageView);
		checkUsernamePB = (ProgressBar) view.findViewById(R.id.pb_username_chooseNick);
		btnCheckNick = (Button) view.findViewById(R.id.btnCheckNick);
		// Stays disabled until a lookup has confirmed the name is free.
		btnCheckNick.setEnabled(false);
		
		// Puts the cursor after any prefilled text.
		mUserNicknameEditText.setSelection(mUserNicknameEditText.getText().length());
		
		mUserNicknameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This uses the flags from before the edit; the second watcher registered below
				// clears them and disables the button on the same change.
				checkButtonState();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		btnCheckNick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed here. checkUserName rejects any text that
				// contains a space, so the button is never enabled for such text.
				facebookUserInfo.setUserName(mUserNicknameEditText.getText().toString().trim());
				// The outcome arrives in onFacebookLogin or onFacebookLoginError.
				UserManagerWeRide.getInstance().facebookLogin(facebookUserInfo, facebookID, ChooseNickFragment.this);
				
			}
		});
		
		mProfileImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFoto();
			}
		});
		
		// Only a null ID falls back to the default avatar; if the Graph picture cannot be loaded,
		// Picasso's error() shows the same drawable.
		if (facebookID != null) {
			String url = String.format("https://graph.facebook.com/%s/picture?type=large", facebookID);
			Picasso.with(getActivity()).load(url).error(R.drawable.ico_avatar_usuario2).into(mProfileImage);
		} else {
			mProfileImage.setImageResource(R.drawable.ico_avatar_usuario2);
		}
		// Needed so that doFoto can open the capture/select menu built in onCreateContextMenu.
		registerForContextMenu(mProfileImage);
		
		// Both flags start false, so this leaves the button gray and disabled.
		checkButtonState(); // Set initial state
		mUserNicknameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnCheckNick.setEnabled(false);
				btnCheckNick.setBackgroundColor(Color.GRAY);
				mUserIconImageView.setImageResource(R.drawable.user_blue);
				// Any edit invalidates the previous lookup, so the button, icon and both flags
				// return to the unchecked state.
				userNameAlreadyChecked = false;
				usernameCheckError = false;
				
				// Debounce: each edit cancels the pending check and reschedules it. With edits at
				// t=0 and t=400 ms, only the run at t=1400 remains.
				checkingHandler.removeCallbacks(input_finish_checker);
				last_text_edit=System.currentTimeMillis();	
				checkingHandler.postDelayed(input_finish_checker, editTimeMargin);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		WRAnalytics.trackScreenView("And_login-with-facebook_choose-nickname");
	}
	
	/**
	 * Enables the button only after a finished lookup found the name free and checkUserName still
	 * accepts the text. On that path userNameAlreadyChecked is true, so checkUserName never starts
	 * a new lookup from here.
	 */
	private void checkButtonState(){
		if(userNameAlreadyChecked==true && usernameCheckError==false){
			if(checkUserName(false)==true){
				btnCheckNick.setEnabled(true);
				btnCheckNick.setBackgroundResource(R.drawable.bg_selector_login_button);
			}else{
				btnCheckNick.setEnabled(false);
				btnCheckNick.setBackgroundColor(Color.GRAY);
			}
		}else{
			btnCheckNick.setEnabled(false);
			btnCheckNick.setBackgroundColor(Color.GRAY);
		}
	}
	
	/**
	 * Returns true only for text that is non-empty, has no spaces, has already been looked up and
	 * was found free. If the text has not been looked up, it starts a lookup, shows the spinner,
	 * locks the field and returns false; the answer comes later in syncDone. showOutput affects
	 * only the empty-name dialog.
	 */
	private boolean checkUserName(boolean showOutput){

		if(mUserNicknameEditText.getText().toString().length()==0){
			if(showOutput){
				Globals.showDialog(this.getActivity(), R.string.error, R.string.userNameRequired);
			}
			return false;
		}else if(mUserNicknameEditText.getText().toString().contains(" ")){
			return false;
		}else{
			if(userNameAlreadyChecked==false){
				handlerCheckUsername = new SyncHandlerCheckUsername(getActivity(), this);
				handlerCheckUsername.setUsername(mUserNicknameEditText.getText().toString());
				handlerCheckUsername.start();
				checkUsernamePB.setVisibility(View.VISIBLE);
				// The field stays locked while the request is in flight so the text cannot drift
				// from the name being checked; syncDone unlocks it on success or failure.
				mUserNicknameEditText.setEnabled(false);
				return false;
			}else if(handlerCheckUsername.getUserNameAlreadyExists()==true){
				return false;
			}
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == mProfileImage) {
			// Item 0 starts the camera with request code 0, which case 0 of onActivityResult
			// handles.
			menu.add(0, 0, 0, R.string.capturePicture);
			menu.add(0, 1, 1, R.string.selectPicture);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0: // DO NOT CHANGE ITS VALUE
				try {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// A null file means there is no usable storage, so a dialog is shown instead
					// of launching the camera. An IOException goes to Globals.handleException.
					pictureFile = AndroidUtils.createImageFile("WeRide");
					if (pictureFile == null) {
						Globals.showDialog(this.getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
						return true;
					}
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
					// Size limit of 512 × 1024 = 524,288 bytes.
					cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512L * 1024);
					startActivityForResult(cameraIntent, 0);
				} catch (IOException e) {
					Globals.handleException(this.getActivity(), "ChooseNickFragment", e);
				}
				return true;
			case 1: // DO NOT CHANGE ITS VALUE
				Globals.pictureChoose(this, getActivity());
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and super is called in every case.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 0: // MediaStore.ACTION_IMAGE_CAPTURE
					try {
						System.out.println(pictureFile.toString() + " captured");
						Bitmap myBitmap = Globals.getOrientedBitmapFromPath(pictureFile.getAbsolutePath());
						
						WRLog.e("Choosenick", "height:"+myBitmap.getHeight()+"-->"+mProfileImage.getHeight());
						WRLog.e("Choosenick", "width:"+myBitmap.getWidth()+"-->"+mProfileImage.getWidth());
						
						// Scales only when both sides exceed the view size minus 15 px. With a
						// 200×200 view, a 190×300 photo passes (190>185, 300>185) and becomes
						// 200×200 with 10 px rounded corners, while a 150×300 photo is shown
						// unscaled.
						if(myBitmap.getHeight()>mProfileImage.getHeight()-15 && myBitmap.getWidth()>mProfileImage.getWidth()-15){
						
							myBitmap = Bitmap.createScaledBitmap(myBitmap, mProfileImage.getWidth(), mProfileImage.getHeight(), false);
							myBitmap = Globals.getRoundedCornerBitmap(myBitmap, 10.0f);
						}
						
						mProfileImage.setImageBitmap(myBitmap);
					} catch (Exception e) {
						Globals.handleException(this.getActivity(), "ChooseNickFragment", e);
					}
					break;
				case 1: // picture selected from the gallery
					try {
						// Resolves the gallery URI to a file path; any failure, including a
						// missing result, is caught below.
						pictureFile = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
						Bitmap myBitmap = Globals.getOrientedBitmapFromPath(pictureFile.getAbsolutePath());
						
						WRLog.e("Choosenick", "height:"+myBitmap.getHeight()+"-->"+mProfileImage.getHeight());
						WRLog.e("Choosenick", "width:"+myBitmap.getWidth()+"-->"+mProfileImage.getWidth());
						
						if(myBitmap.getHeight()>mProfileImage.getHeight()-15 && myBitmap.getWidth()>mProfileImage.getWidth()-15){
						
							myBitmap = Bitmap.createScaledBitmap(myBitmap, mProfileImage.getWidth(), mProfileImage.getHeight(), false);
							myBitmap = Globals.getRoundedCornerBitmap(myBitmap, 10.0f);
						}
						
						mProfileImage.setImageBitmap(myBitmap);
						
					} catch (Exception e) {
						Globals.handleException(this.getActivity(), "ChooseNickFragment", e);
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void doFoto() {
		// Opens the menu registered on the image in onViewCreated.
		getActivity().openContextMenu(mProfileImage);
	}

	/**
	 * Only the Facebook login callbacks are acted on in this fragment; the other delegate methods
	 * do nothing.
	 */
	@Override
	public void onLogin() {
	}

	@Override
	public void onLoginError(int errorCode, String errorMsg) {
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onLogoutError(int errorCode, String errorMsg) {
	}

	@Override
	public void onFacebookLogin() {
		// A successful login replaces this screen with the main fragment.
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, new MainFragment(),
				"fragment-main", false);
	}

	@Override
	public void onFacebookLoginError(int errorCode, String errorMsg) {
		// 401 marks the name as rejected with the red icon. 402 opens a password dialog carrying
		// the same Facebook data and ID. Any other code shows a generic error.
		if(errorCode==401){
			mUserIconImageView.setImageResource(R.drawable.user_red);
		}else if(errorCode==402){
			
			EnterYourPasswordDialogFragment fr = new EnterYourPasswordDialogFragment(this);
			fr.userFacebookData = this.facebookUserInfo;
			fr.facebookID = this.facebookID;
			fr.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
		}else{
			Globals.showDialog(this.getActivity(), R.string.error, R.string.unknownErrorAlertMessage);
		}	
	}

	@Override
	public void onMergeWeRideFacebookAccounts() {
	}

	@Override
	public void onMergeWeRideFacebookAccountsError(int errorCode, String errorMsg) {
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		if (success) {
			// Only the current lookup is considered; any other handler reaching this callback is
			// ignored.
			if(handler == handlerCheckUsername){
				SyncHandlerCheckUsername handlerCheck = (SyncHandlerCheckUsername) handler;
				if(handlerCheck.getUserNameAlreadyExists()==false){
					mUserIconImageView.setImageResource(R.drawable.user_green);
					usernameCheckError = false;
				}else{
					mUserIconImageView.setImageResource(R.drawable.user_red);
					usernameCheckError = true;
					Toast.makeText(getActivity(), R.string.chooseNickAlertMessage, Toast.LENGTH_SHORT).show();
				}
				// Marking the name as checked before calling checkButtonState lets a free name
				// enable the button.
				userNameAlreadyChecked =  true;
				mUserNicknameEditText.setEnabled(true);
				checkUsernamePB.setVisibility(View.INVISIBLE);
				checkButtonState();
				
			}
		} else {
			//hay un error
			mUserNicknameEditText.setEnabled(true);
			// After a failed lookup userNameAlreadyChecked stays false, so the button stays
			// disabled until another edit or Enter starts a new lookup.
			checkUsernamePB.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Runs editTimeMargin after the latest edit. It rechecks the elapsed time and skips the lookup
	 * if one has already completed for this text.
	 */
	private Runnable input_finish_checker = new Runnable() {
		public void run() {
			if (System.currentTimeMillis() >= (last_text_edit + editTimeMargin) && userNameAlreadyChecked==false) {
				checkUserName(false);
			}
		}
	};
}
