/*
 * Wraps android.util.Log so output appears only while the shared showLog flag is true. The flag
 * defaults to false, and WRAnalytics also reads it to choose debug mode.
 */
package com.ixtevo.weride.Utils;

import android.util.Log;

public class WRLog {

    public static boolean showLog = false;

    public static void i(String TAG, String logMessage) {
        if (showLog) Log.i(TAG, logMessage);
    }

    public static void d(String TAG, String logMessage) {
        if (showLog) Log.d(TAG, logMessage);
    }

    public static void w(String TAG, String logMessage) {
        if (showLog) Log.w(TAG, logMessage);
    }

    public static void e(String TAG, String logMessage) {
        if (showLog) Log.e(TAG, logMessage);
    }

}
