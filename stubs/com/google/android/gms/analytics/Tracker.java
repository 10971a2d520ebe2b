/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics), not the real SDK: records and
 * sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
