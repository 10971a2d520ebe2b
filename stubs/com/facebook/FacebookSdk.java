/*
 * Stand-in for com.facebook.FacebookSdk (Facebook Android SDK 4.x), not the real SDK: there is nothing to
 * set up; the stand-in login, Graph and share classes need no app id or network.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context applicationContext) {
	}
}
