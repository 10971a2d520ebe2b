/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics), not the real SDK:
 * records and sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stub ignores newTracker's tracking id and setDryRun, and its logger does nothing.
 */
public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger() {
		@Override
		public void setLogLevel(int level) {
		}
	};

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setDryRun(boolean dryRun) {
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
