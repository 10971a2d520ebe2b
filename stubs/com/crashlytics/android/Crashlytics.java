/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting kit), not the real SDK:
 * records and sends nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	public Crashlytics() {
	}

	public static void logException(Throwable throwable) {
	}
}
