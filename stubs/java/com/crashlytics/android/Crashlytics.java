package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the Crashlytics crash reporter, which no registry serves: it only logs. */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Only logs; the real library records the exception for its crash reports.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, key + "=" + value);
    }
}
