package com.htc.accessory.fetch.utils;

/**
 * The values of a location request that LocationClientCompat reads when it registers its
 * providers: at most one update per fastest interval, for moves past the smallest displacement.
 */
public class LocationRequestCompat {

    private int priority;
    private long fastestInterval = 10 * 60 * 1000;
    private float smallestDisplacement = 0;

    public static LocationRequestCompat create() {
        return new LocationRequestCompat();
    }

    public LocationRequestCompat setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
