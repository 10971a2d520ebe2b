/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the GCM client helper, gcm.jar), not the real SDK:
 * the manifest's receiver for GCM broadcasts (RECEIVE and REGISTRATION). Like the real one, it starts the
 * app's <package>.GCMIntentService with the received intent.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, GCMRegistrar.intentServiceClassName(context));
		context.startService(service);
	}
}
