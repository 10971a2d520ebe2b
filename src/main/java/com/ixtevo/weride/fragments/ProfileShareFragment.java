/*
 * Shows the linked Facebook and Twitter accounts used for sharing and lets the user change them.
 * When the view is created, the manager's logged-in checks and the names stored in
 * Globals.mSharedPreferences decide which rows show a name and the selected icon. Tapping a row
 * starts a login through the WRSocialNetworkManager singleton if that network is not logged in. If
 * it is logged in, the tap asks for confirmation and then clears the stored keys. Login outcomes
 * return through the SocialNetworkListener callbacks, which either write the account data to
 * preferences and refresh the row or show an alert.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.FacebookData;

import java.util.List;
import java.util.concurrent.CancellationException;

public class ProfileShareFragment extends BaseFragment implements SocialNetworkListener { 
	
	
	private RelativeLayout lInstagram = null;
	private TextView tvFacebookUser = null;
	private TextView tvTwitterUser = null;
	/**
	 * Its background shows whether Facebook is linked: fb_select after a login and fb_desactivat
	 * after a logout.
	 */
	private LinearLayout linearLayoutImage = null;
	/**
	 * Twitter counterpart of linearLayoutImage, switched between tw_select and tw_desactivat.
	 */
	private LinearLayout linearLayoutImageTwitter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_share, container, false);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		RelativeLayout lFacebook = (RelativeLayout) view.findViewById(R.id.lFacebook);
		RelativeLayout lTwitter = (RelativeLayout) view.findViewById(R.id.lTwitter);
		
 		tvFacebookUser = (TextView)view.findViewById(R.id.tvFacebookUser);
		tvTwitterUser = (TextView)view.findViewById(R.id.tvTwitterUser);
		linearLayoutImage = (LinearLayout) view.findViewById(R.id.linearLayoutImage);
		linearLayoutImageTwitter = (LinearLayout) view.findViewById(R.id.linearLayoutImageTwitter);
		
		// The logged-in state comes from the manager but the label text comes from preferences, so
		// a logged-in account with no stored name shows an empty label next to the selected icon.
		if (WRSocialNetworkManager.getInstance().isTwitterLogged()){
			String twitterUserName = Globals.mSharedPreferences.getString("twitter_username", "");
			tvTwitterUser.setText(twitterUserName);
			linearLayoutImageTwitter.setBackgroundResource(R.drawable.tw_select);
		}
				
		if (WRSocialNetworkManager.getInstance().isFacebookLogged()){
			String facebookUserName = Globals.mSharedPreferences.getString("facebook_user", "");
			tvFacebookUser.setText(facebookUserName);
			linearLayoutImage.setBackgroundResource(R.drawable.fb_select);
		}
		
		lFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When logged out, this starts a login whose result arrives in onFacebookLogged or
				// onFacebookLoggedError. When logged in, it asks first; only the yes button has a
				// listener, so answering no changes nothing.
				if (!WRSocialNetworkManager.getInstance().isFacebookLogged())
					FacebookLogin();
				else
					Globals.showDialogWithTwoButtons(getActivity(), R.string.deleteFacebookData, R.string.shareSettingsDeleteFacebookDataConfirmAlertMessage, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FacebookLogout();
						}
					}, null);
 					

			}
		});
		
		lTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same flow for Twitter, with results arriving in onTwitterLogged or
				// onTwitterLoggedError.
				if (!WRSocialNetworkManager.getInstance().isTwitterLogged())
					TwitterLogin();
				else
					Globals.showDialogWithTwoButtons(getActivity(), R.string.deleteTwitterData, R.string.shareSettingsDeleteTwitterDataConfirmAlertMessage, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TwitterLogout();							
						}
					}, null);
			}
		});
			

		
				
		if (android.os.Build.VERSION.SDK_INT > 9)
		      {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		      }
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		trackAnalyticsScreenView();
	}
	
	private void trackAnalyticsScreenView()
	{
		WRAnalytics.trackScreenView("And_Share-settings");
	}
	
	void FacebookLogin (){
		// This fragment is passed as the listener, so the callbacks further down receive the
		// outcome.
		WRSocialNetworkManager.getInstance().loginWithFacebook(getActivity(), this);
		
	}
	
	void FacebookLogout (){
		
		// The manager's session is ended first, then the three stored Facebook values are
		// overwritten with empty strings; commit writes them before returning.
		WRSocialNetworkManager.getInstance().facebookLogout();

		SharedPreferences.Editor e = Globals.mSharedPreferences.edit();
		e.putString("facebook_user", "");
		e.putString("facebook_id", "");
		e.putString("facebook_access_token", "");
		e.commit();
		
		tvFacebookUser.setText("");
		linearLayoutImage.setBackgroundResource(R.drawable.fb_desactivat);
		
	}
	
	// ====================================================================================== //
	// -------------------------------------- TWITTER --------------------------------------- //	
	// ====================================================================================== //

	void TwitterLogin (){
		WRSocialNetworkManager.getInstance().loginWithTwitter(getActivity(), this);
		
	}

	
	void TwitterLogout (){
		
		// Empties the four stored Twitter values, which makes later reads of twitter_username
		// return an empty name, then resets the label and icon.
		SharedPreferences.Editor e = Globals.mSharedPreferences.edit();			
		e.putString("twitter_key_token", "");
		e.putString("twitter_key_secret", "");
		e.putString("twitter_username", "");
		e.putString("twitter_user_id", "");
		e.commit();
			
		tvTwitterUser.setText("");
		linearLayoutImageTwitter.setBackgroundResource(R.drawable.tw_desactivat);
		
	}
	
	@Override
	public void onFacebookLogged(FacebookData data) {
		// A null result is ignored; otherwise the name, id and token are saved under the same keys
		// that FacebookLogout clears and onViewCreated reads, and the row is marked as linked.
		if (data != null) {
			SharedPreferences.Editor e = Globals.mSharedPreferences.edit();
			e.putString("facebook_user", data.name);
			e.putString("facebook_id", data.id);
			e.putString("facebook_access_token", data.access_token);
			e.commit();
			tvFacebookUser.setText(data.name);
			linearLayoutImage.setBackgroundResource(R.drawable.fb_select);
		}
	}

	/**
	 * The sharing and page callbacks are left empty because this screen only reacts to login
	 * results.
	 */
	@Override
	public void onFacebookShareFinished() {
	}

	@Override
	public void onGetFacebookUserPages(List<FacebookData> pages) {
	}

	@Override
	public void onFacebookLoggedError(RuntimeException error) {
		// A CancellationException shows no alert; any other error shows the generic Facebook-info
		// alert.
		if (!(error instanceof CancellationException))
			Globals.showDialog(getActivity(), R.string.alert, R.string.couldntGetFacebookInfoAlertMessage);
	}
	@Override
	public void onFacebookShareFinishedError(RuntimeException error) {
	}
	@Override
	public void onGetFacebookUserPagesError(RuntimeException error) {
	}

	@Override
	public void onTwitterShare() {
	}
	@Override
	public void onTwitterShareError(RuntimeException error) {
	}
	@Override
	public void onTwitterLogged(String twitterAccessToken, String twitterScreenName) {
		// The parameters go unused; the name is read from the twitter_username preference, and the
		// row changes only when that value is non-empty.
		if (Globals.mSharedPreferences.getString("twitter_username", "").length() != 0) {
			tvTwitterUser.setText(Globals.mSharedPreferences.getString("twitter_username", ""));
			linearLayoutImageTwitter.setBackgroundResource(R.drawable.tw_select);
		}
	}
	@Override
	public void onTwitterLoggedError(RuntimeException error) {
		// As with Facebook, a CancellationException is silent and any other error shows the
		// Twitter login alert.
		if (!(error instanceof CancellationException))
			Globals.showDialog(getActivity(), R.string.alert, R.string.loginWithTwitterErrorMessage);
	}

	void onTwitterLoginResult() {
		// The label is refreshed only when a name is stored, but the next line sets the icon to
		// tw_select in every case.
		if (Globals.mSharedPreferences.getString("twitter_username", "").length() != 0) 
			tvTwitterUser.setText(Globals.mSharedPreferences.getString("twitter_username", ""));
		linearLayoutImageTwitter.setBackgroundResource(R.drawable.tw_select);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the base implementation; no request codes are handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
