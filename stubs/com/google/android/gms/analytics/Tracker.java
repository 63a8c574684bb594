/*
 * Stand-in for Play services analytics (see GoogleAnalytics): a hit is its field map with the
 * property and screen name added, written to the log instead of being sent.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String propertyId;
    private final Logger logger;
    private String screenName;

    Tracker(String propertyId, Logger logger) {
        this.propertyId = propertyId;
        this.logger = logger;
    }

    /**
     * Nothing is sent, so there is no advertising ID to collect.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", propertyId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        logger.info("hit " + hit);
    }
}
