/*
 * Stand-in for the crash reporting service's client, which no registry here serves: only
 * logException, the one member the app calls, and it writes the exception to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
