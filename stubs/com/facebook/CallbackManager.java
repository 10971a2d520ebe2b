/*
 * Stand-in for com.facebook.CallbackManager (Facebook Android SDK 4.x), not the real SDK: routes an activity
 * result to the callback registered for its request code (the share dialog's).
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
