package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics: crash reporting is not rebuilt, so a logged message goes to the log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
