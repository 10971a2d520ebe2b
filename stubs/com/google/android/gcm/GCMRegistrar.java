/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client helper, gcm.jar), not the real SDK: there
 * is no GCM service here. register() makes a registration id on this machine (a random UUID, kept in the
 * app's SharedPreferences "com.google.android.gcm", as the real helper keeps the one GCM returns) and delivers
 * it as GCM would: a REGISTRATION intent started on the app's <package>.GCMIntentService, whose
 * GCMBaseIntentService passes it to onRegistered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device counts as supported. */
	public static void checkDevice(Context context) {
	}

	/** The manifest already declares GCMBroadcastReceiver and GCMIntentService. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when the app has not registered yet. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Keeps an id already made, or makes a new one, and delivers it to <package>.GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		String registrationId = getRegistrationId(context);
		if (registrationId.length() == 0) {
			registrationId = UUID.randomUUID().toString();
			preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
		}
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context, intentServiceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.startService(intent);
	}

	/** Set by the real helper's setRegisteredOnServer, which the app never calls; so never set. */
	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}

	/** The real helper unregisters its retry receiver here; there is none. */
	public static void onDestroy(Context context) {
	}

	static String intentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
