/*
 * Supplies locations from the platform LocationManager behind a connect/disconnect client API.
 * requestLocationUpdates registers one GPS and one network listener that share accuracy state,
 * forwarding a fix only when it is at least as accurate as the other provider's latest fix.
 * getLastBestLocation returns a recent, accurate cached fix. Failing that, it asks for a single
 * update, which a broadcast receiver delivers to the same listener. locationManager doubles as the
 * connected flag, and disconnect tears down the listeners, pending single update and receiver.
 */
package com.htc.accessory.fetch.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

public class LocationClientCompat implements LastLocationFinder {

   public static final String TAG = "LocationClientCompat";
   public static final int RECENT_UPDATE_THRESHOLD_IN_MILLIS = 1000 * 60; // 60 seconds

   /**
    * Freshness window for getLastBestLocation: a cached fix counts as recent only if it is newer
    * than now minus 15 000 ms.
    */
   private static final long MIN_TIME = 1000 * 15; // 15 seconds
   /**
    * Used as the accuracy limit in meters in getLastBestLocation; a recent fix with accuracy above
    * 4 triggers a single update.
    */
   private static final int MIN_DISTANCE = 4; // meters

   /**
    * Latest accuracy from each provider. Both start at Float.MAX_VALUE, so the first fix from
    * either provider passes the comparison. They are only set by the listeners, so they carry over
    * a disconnect.
    */
   private float gpsAccuracy = Float.MAX_VALUE;
   private float networkAccuracy = Float.MAX_VALUE;

   protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.htc.accessory.fetch.SINGLE_LOCATION_UPDATE_ACTION";

   /**
    * Unregisters itself first, so each registration in getLastBestLocation delivers at most one
    * fix; it then removes the pending intent's request.
    */
   protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         context.unregisterReceiver(this);
         String locationKey = LocationManager.KEY_LOCATION_CHANGED;
         Location location = (Location) intent.getExtras().get(locationKey);
         if (locationListener != null && location != null) {
            locationListener.onLocationChanged(location);
         }
         locationManager.removeUpdates(singleUpatePI);
      }
   };

   private Context context;
   private ConnectionCallbacks connectionCallbacks;
   private LocationListener gpsListener;
   private LocationListener networkListener;
   private LocationManager locationManager;
   private Criteria criteria;
   private LocationListener locationListener;
   private long fastestInterval;
   private PendingIntent singleUpatePI;
   private boolean mockMode;
   private Location mockLocation;
   private float smallestDisplacement;

   /**
    * The manager is obtained here, so isConnected is true and requests work even before connect().
    * The PendingIntent broadcasts SINGLE_LOCATION_UPDATE_ACTION, which singleUpdateReceiver
    * listens for.
    */
   public LocationClientCompat(Context context, ConnectionCallbacks listener) {
      this.context = context;
      this.connectionCallbacks = listener;
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setPowerRequirement(Criteria.POWER_LOW);
      Intent intent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
      singleUpatePI = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
   }

   /**
    * Returns true for any status other than SERVICE_MISSING, and false if the check throws
    * anything.
    */
   public static boolean isPlayServicesSupported(Context context) {
      try {
         int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
         return isGooglePlayServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || isGooglePlayServicesAvailable != ConnectionResult.SERVICE_MISSING;
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * Re-obtains the manager cleared by disconnect and reports the connection at once with a null
    * hint.
    */
   public void connect() {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      connectionCallbacks.onConnected(null);
   }

   /**
    * Also drops a pending single update and the listener, so that after connect() the next
    * requestLocationUpdates registers the providers again.
    */
   public void disconnect() {
      removeLocationUpdates(locationListener);
      locationManager.removeUpdates(singleUpatePI);
      try {
         context.unregisterReceiver(singleUpdateReceiver);
      } catch (IllegalArgumentException e) {
         // no single update was pending
      }
      locationListener = null;
      locationManager = null;
      connectionCallbacks.onDisconnected();
   }

   /**
    * Only the first listener is registered. While locationListener is set, including through
    * setChangedLocationListener, later calls are ignored along with their request values. Throws
    * IllegalStateException after disconnect until connect.
    */
   public void requestLocationUpdates(LocationRequestCompat request, LocationListener listener) {
      throwIfNotConnected();
      if (this.locationListener == null) {
         this.locationListener = listener;
         fastestInterval = request.getFastestInterval();
         smallestDisplacement = request.getSmallestDisplacement();

         initGpsListener(fastestInterval, smallestDisplacement);
         initNetworkListener(fastestInterval, smallestDisplacement);
      }
   }

   private void initGpsListener(long interval, float distance) {
      createGpsListener();
      if (!mockMode) {
         connectGpsListener(interval, distance);
      }
   }

   private void createGpsListener() {
      gpsListener = new LocationListener() {

         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) {
         }

         @Override
         public void onProviderEnabled(String provider) {
         }

         @Override
         public void onProviderDisabled(String provider) {
         }

         // Example: with the network's last accuracy at 30 m, a GPS fix of 10 m is forwarded, and
         // later network fixes worse than 10 m are dropped.
         @Override
         public void onLocationChanged(Location location) {
            gpsAccuracy = location.getAccuracy();
            if (gpsAccuracy <= networkAccuracy) {
               locationListener.onLocationChanged(location);
            }
         }
      };
   }

   private void connectGpsListener(long interval, float distance) {
      if (gpsListener != null) {
         try {
            // An IllegalArgumentException here, as when the provider does not exist on the device,
            // is logged, and the GPS listener stays unregistered.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, gpsListener);
            Log.d(TAG, "request GPS_PROVIDER");
         } catch (IllegalArgumentException e) {
            Log.e(TAG, "request location:", e);
         }
      }
   }

   private void initNetworkListener(long interval, float distance) {
      createNetworkListener();
      if (!mockMode) {
         connectNetworkListener(interval, distance);
      }
   }

   private void createNetworkListener() {
      networkListener = new LocationListener() {

         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) {
         }

         @Override
         public void onProviderEnabled(String provider) {
         }

         @Override
         public void onProviderDisabled(String provider) {
         }

         @Override
         public void onLocationChanged(Location location) {
            networkAccuracy = location.getAccuracy();
            // Equal accuracies pass on both sides, so when they match, fixes from both providers
            // are forwarded.
            if (networkAccuracy <= gpsAccuracy) {
               locationListener.onLocationChanged(location);
            }
         }
      };
   }

   private void connectNetworkListener(long interval, float distance) {
      if (networkListener != null) {
         try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, distance, networkListener);
            Log.d(TAG, "request NETWORK_PROVIDER");
         } catch (IllegalArgumentException e) {
            Log.e(TAG, "unable to requestLocationUpdate", e);
         }
      }
   }

   private void throwIfNotConnected() {
      if (locationManager == null) {
         throw new IllegalStateException("not connected - wait for onConnected()");
      }
   }

   /**
    * The argument is only tested for null; whichever listener is passed, both internal provider
    * listeners are removed.
    */
   public void removeLocationUpdates(LocationListener listener) {
      if (listener != null) {
         if (locationManager != null && gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            Log.d(TAG, "removed gpsListener");
         }
         if (locationManager != null && networkListener != null) {
            locationManager.removeUpdates(networkListener);
            Log.d(TAG, "removed networkListener");
         }
      }
   }

   /**
    * Requires a connected client, since after disconnect locationManager is null.
    */
   public boolean isGPSEnabled() {
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
   }

   public LocationManager getLocationManager() {
      return locationManager;
   }

   public boolean isConnected() {
      return locationManager != null;
   }

   @Override
   public Location getLastBestLocation() {
      Location result = null;
      float bestAccuracy = Float.MAX_VALUE;
      long bestTime = Long.MIN_VALUE;
      long minTime = System.currentTimeMillis() - MIN_TIME;

      throwIfNotConnected();
      if (!mockMode) {
         // Iterate through all the providers on the system, keeping
         // note of the most accurate result within the acceptable time limit.
         // If no result is found within the time limit, return the newest Location.
         List<String> matchingProviders = locationManager.getAllProviders();
         for (String provider : matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
               float accuracy = location.getAccuracy();
               long time = location.getTime();

               // Recent fixes compete on accuracy. An older fix is kept only while no recent one
               // has been found, and then the newest such fix wins. A fix time equal to the cutoff
               // falls into neither branch.
               if (time > minTime && accuracy < bestAccuracy) {
                  result = location;
                  bestAccuracy = accuracy;
                  bestTime = time;
               } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                  result = location;
                  bestTime = time;
               }
            }
         }
         Log.i(TAG, "bestTime<minTime=" + (bestTime < minTime) + " bestAccuracy=" + bestAccuracy + " locationListener=" + locationListener);

         // Example with a listener set: a fix 5 s old with 3 m accuracy is returned directly. A
         // fix with 8 m accuracy, a best fix older than 15 s, or no fix at all (bestTime still
         // Long.MIN_VALUE) starts a single update and returns null; the fix arrives later through
         // singleUpdateReceiver. Without a listener, the best cached fix, possibly null, is
         // returned.
         if (locationListener != null && (bestTime < minTime || bestAccuracy > MIN_DISTANCE)) {

            IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
            context.registerReceiver(singleUpdateReceiver, locIntentFilter);
            locationManager.requestSingleUpdate(criteria, singleUpatePI);
            return null;

         }
         Log.i(TAG, "NOT requesting SingleUpdate");
      } else {
         // In mock mode no provider is queried, and the stored mock location, possibly null, is
         // returned.
         result = mockLocation;
      }
      return result;

   }

   /**
    * This listener also receives single-update fixes requested by getLastBestLocation.
    */
   @Override
   public void setChangedLocationListener(LocationListener locationListener) {
      this.locationListener = locationListener;
   }

}
