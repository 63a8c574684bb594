package com.htc.accessory.fetch.utils;

import android.location.Location;
import android.location.LocationListener;

/**
 * Implementations may return null. LocationClientCompat does so while a fresh fix is pending.
 */
public interface LastLocationFinder {

   /**
    * Returns the most accurate and timely previously detected location.
    *
    * @return The most accurate and/or timely previously detected location.
    */
   public abstract Location getLastBestLocation();

   /**
    * Sets the listener notified of location changes.
    */
   public abstract void setChangedLocationListener(LocationListener locationListener);

}
