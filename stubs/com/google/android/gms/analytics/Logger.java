/*
 * Stand-in for com.google.android.gms.analytics.Logger (Google Analytics), not the real SDK.
 */
package com.google.android.gms.analytics;

public interface Logger {

	void setLogLevel(int level);

	class LogLevel {
		public static final int VERBOSE = 0;
	}
}
