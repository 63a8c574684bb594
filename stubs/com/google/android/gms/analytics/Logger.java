/*
 * Stand-in for Play services analytics (see GoogleAnalytics): writes to the Android log at the
 * level set, VERBOSE writing everything.
 */
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
    }

    private int logLevel = LogLevel.INFO;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    void log(String message) {
        if (logLevel == LogLevel.VERBOSE) {
            Log.v(GoogleAnalytics.TAG, message);
        }
    }

    void info(String message) {
        Log.i(GoogleAnalytics.TAG, message);
    }
}
