/*
 * Shows an update prompt at most once every 24 hours when the version string passed to check
 * differs from the installed one. check compares the two versions and reads the last prompt time
 * from the shared preferences held in Globals. If a prompt is due, it shows a two-button dialog
 * and then stores the current time, so any later check within a day stays silent.
 */
package com.ixtevo.weride;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class UpdateChecker {
	
	public UpdateChecker(Activity context) 
	{
		ctx = context;
	}
	
	/**
	 * Activity used to read the installed version, to show the dialog and to start the store
	 * intent.
	 */
	private Activity ctx;
	private final String AppID = "com.ixtevo.weride";
		
	public void check(String storeVersion)
	{	
		String currentVersion = Globals.getApplicationVersionName(ctx);
		
		// The comparison ignores case, so "1.2a" and "1.2A" count as equal, and an empty installed
		// version never prompts. If no time has been stored yet, the elapsed time is now + 1 ms,
		// which is far over 24 hours, so the first check that finds a different version prompts.
		if (!storeVersion.equalsIgnoreCase(currentVersion) && !currentVersion.equals("") && getTimeElapsedSinceLastAlertShown() > Globals.getHoursInMilliseconds(24)) {
			showUpdateAlert();
			// The time is saved right after the dialog opens, whichever button is pressed later,
			// so cancelling also silences the prompt for a day.
			saveAlertShownTime();
		}
	}
	
	/**
	 * 
	 * @return Time Elapsed
	 * Returns the time that has elapsed since the last alert was shown.
	 */
	private long getTimeElapsedSinceLastAlertShown() 
	{
		return System.currentTimeMillis() - Globals.mSharedPreferences.getLong("last-update-app-alert-timestamp", -1);
	}
	
	/**
	 * Saves the current time as the moment the last alert was shown.
	 */
	private void saveAlertShownTime() 
	{
		SharedPreferences.Editor e = Globals.mSharedPreferences.edit();
		
		e.putLong("last-update-app-alert-timestamp", System.currentTimeMillis());
		
		e.commit();
	}	
	
	/**
	 * Opens a dialog and navigates users to the Play Store if they confirm the alert.
	 */
	private void showUpdateAlert()
	{
		DialogInterface.OnClickListener dialogClickListener1 = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        				
				try 
				{
					// Tries the market scheme first; if no installed activity handles it, the
					// catch opens the same listing as a web URL.
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppID)));
				} 
				catch (ActivityNotFoundException anfe) 
				{
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AppID)));
				}
	        }
	    };
	    
	    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        }
	    };

		Globals.showDialogWithTwoButtons(ctx, 
				R.string.information, 
				R.string.updateAvailableAlertMessage,
				R.string.update,
				R.string.cancel,
				dialogClickListener1,
				dialogClickListener2);
	}
}
