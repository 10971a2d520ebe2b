/*
 * Sets up Google Analytics screen tracking and Crashlytics crash reporting, then offers static
 * calls that record screen views and non-fatal errors. init must run first, because it builds the
 * one shared tracker and registers Fabric with the Crashlytics kit. Until the tracker exists,
 * trackScreenView does nothing. When WRLog.showLog is on, analytics runs as a dry run and both
 * libraries log verbosely.
 */
package com.ixtevo.weride.Utils;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.ixtevo.weride.obj.WRNonFatalException;

import io.fabric.sdk.android.Fabric;

public class WRAnalytics {

    private static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";
    private static Tracker mGoogleAnalyticsTracker;;

    public static void init(Activity context){
        initGoogleAnalyticsTracker(context);
        initCrashLytics(context);
    }


    /**
     * Synchronized and null-checked, so the first tracker built is kept even if init runs again or
     * runs on two threads at once.
     */
    static synchronized void initGoogleAnalyticsTracker(Activity context) {
        if (mGoogleAnalyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            if (WRLog.showLog) {
                analytics.setDryRun(true);
                analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            }
            mGoogleAnalyticsTracker = analytics.newTracker(GOOGLE_ANALYTICS_ID);
            // Uncaught exceptions are also reported to Analytics through this tracker.
            mGoogleAnalyticsTracker.enableExceptionReporting(true);
        }
    }

    private static void initCrashLytics(Activity context) {
        Fabric fabric = new Fabric.Builder(context).kits(new Crashlytics()).debuggable(WRLog.showLog).build();
        Fabric.with(fabric);
    }

    public static void trackScreenView(String viewIdentifier) {
        if (mGoogleAnalyticsTracker != null) {
            mGoogleAnalyticsTracker.setScreenName(viewIdentifier);
            mGoogleAnalyticsTracker.send(new HitBuilders.AppViewBuilder().build());
            WRLog.d("GOOGLE ANALYTICS", "VIEW: " + viewIdentifier);
        }
    }

    public static void reportNonFatalError(String errorMessage){
        // Crashlytics records the wrapped message as a caught exception, and the app keeps
        // running.
        Crashlytics.logException(new WRNonFatalException(errorMessage));
    }


}
