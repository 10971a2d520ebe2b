/*
 * Offers two help cells: one opens the FAQ screen in the profile tab container, the other composes
 * a support email. The email is built as a mailto URI with URL-encoded subject and body, where the
 * body leaves blank lines for the user's message and then lists app version, device, OS and API
 * level, user name and mail, country and language. The intent is ACTION_SENDTO, shown through a
 * chooser so the user picks the mail app.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.User;

import java.util.Locale;

//#########################################
//# Profile Help 
//#########################################
@SuppressLint("NewApi")
public class ProfileHelpFragment extends BaseFragment {
	//############
	// - STARTUP
	//############
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_help, container, false);
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Set button handler
		final RelativeLayout btnFaq = (RelativeLayout)view.findViewById(R.id.mFaqCell);
		btnFaq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, new FaqFragment(), "fragment-FAQ", true);
			}
		});
		
		
		RelativeLayout btnContact = (RelativeLayout)view.findViewById(R.id.mContactCell);
		btnContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				// Falls back to "Unknown" when the package lookup fails, so the body never shows
				// null.
				String appversion = null;
				try {
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					appversion = pInfo.versionName;
		    
				} catch (PackageManager.NameNotFoundException e1) {
					// ignore
				}
				if (appversion == null) {
					appversion = "Unknown";
				}
		        String deviceModel = getDeviceName();
		        String osVersion = android.os.Build.VERSION.RELEASE;
		        int sdkVersion = android.os.Build.VERSION.SDK_INT;
		        User user = UserManagerWeRide.getInstance(getActivity()).getUser_2();
		        String username = user.getUserName();
		        String usermail = user.getMail();
		        // location is the country code of the resource configuration locale, while
		        // language is the display name of the default locale.
		        String location = getActivity().getResources().getConfiguration().locale.getCountry();
		        String language = Locale.getDefault().getDisplayLanguage();
		        language = Globals.capitalize(language);
		    
		        WRLog.e("mail data", "appversion: " + appversion + ", deviceModel: " + deviceModel + ", osVersion: " + osVersion + "," +
	        					"sdkVersion: " + sdkVersion + ", username: " + username + ","+
	        					"usermail: " + usermail + ", location: " + location + ", language: " + language);
		    
		        String subject = getString(R.string.helpMailSubject);
		        // Four leading newlines leave room for the user to type above the technical block.
		        String body = "\n\n\n\n" + getString(R.string.technicalInfoHeaderText) + "\n===========================\n"
        		+getString(R.string.version)+": WeRide "+ appversion +"\n"
		        + getString(R.string.deviceModel)+": " + deviceModel +"\n"
        		+ getString(R.string.osVersion)+": "+ osVersion +" (API "+sdkVersion+")\n"
				+ getString(R.string.userName)+": " + username +"\n"
        		+ getString(R.string.email)+": " + usermail +"\n"
				+ getString(R.string.location)+": " + location +"\n"
				+ getString(R.string.language)+": " + language +"\n"
				+ "===========================";
		        
		        Intent send = new Intent(Intent.ACTION_SENDTO);
		        // Each part is encoded separately so spaces, newlines and characters like & or ?
		        // in the subject or body do not break the mailto query.
		        String uriText = 
		            "mailto:" + Uri.encode("contact@app.example") + 
		            "?subject=" + Uri.encode(subject) + 
		            "&body=" + Uri.encode(body);

		        Uri uri = Uri.parse(uriText);

		        send.setData(uri);
				startActivity(Intent.createChooser(send, getString(R.string.contactCellText)));
			}

		});
	}

	//###################
	//# - BUSINESS
	//###################

	String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return model.startsWith(manufacturer) ? Globals.capitalize(model) : Globals.capitalize(manufacturer) + " " + model;
	}
	
	
	
	//###################
	//# - LIFECYCLE
	//###################	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Analytics
		WRAnalytics.trackScreenView("And_Help");
	}	
}
