/*
 * Stand-in for Play services analytics, which no registry here serves: only the members the app
 * calls. Trackers log their hits and send nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    static final String TAG = "Analytics";

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId, logger);
    }

    public void reportActivityStart(Activity activity) {
        logger.log("activity start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        logger.log("activity stop " + activity.getClass().getSimpleName());
    }
}
