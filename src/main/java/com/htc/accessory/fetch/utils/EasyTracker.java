/*
 * Wraps Google Analytics behind a lazily created shared instance. getInstance stores the caller as
 * a static Activity used by every later call. Each send builds a fresh Tracker for the fixed
 * property ID, with verbose logging and advertising ID collection. activityStart and activityStop
 * report the given activity's lifecycle.
 */
package com.htc.accessory.fetch.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Use EasyTracker to setup analytics to Google Analytics.
 */
public class EasyTracker {

   /**
    * The argument must be an Activity, or the cast throws ClassCastException; each call replaces
    * the context that every instance uses.
    */
   public static EasyTracker getInstance(Context c) {
      EasyTracker.context = (Activity) c;
      if (tracker == null) {
         tracker = new EasyTracker();
      }
      return tracker;
   }

   private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
   private static Activity context;

   private static EasyTracker tracker;

   public EasyTracker() {
   }

   public void setContext(Activity context) {
      EasyTracker.context = context;
   }

   /**
    * A new Tracker is made on every call rather than cached, so a screen name set on one send does
    * not carry to the next.
    */
   synchronized Tracker getGoogleTracker() {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
      analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
      Tracker mTracker = analytics.newTracker(PROPERTY_ID);
      mTracker.enableAdvertisingIdCollection(true);
      return mTracker;
   }

   /**
    * The label serves as both the screen name and the event label.
    */
   public void sendEvent(String category, String action, String label, long value) {
      Tracker t = getGoogleTracker();
      // Set screen name.
      t.setScreenName(label);

      // Send the event.
      t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());

   }

   /**
    * Sets the screen name, then sends a screen-view hit.
    */
   public void sendView(String label) {
      Tracker t = getGoogleTracker();
      // Set screen name.
      t.setScreenName(label);

      // Send a hit for the screen.
      t.send(new HitBuilders.ScreenViewBuilder().build());

   }

   /**
    * The stored context is used only to reach GoogleAnalytics; the activity reported is the
    * argument.
    */
   public void activityStart(android.app.Activity activity) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
      analytics.reportActivityStart(activity);
   }

   public void send(Map<String, String> build) {
      Tracker openTracker = getGoogleTracker();
      openTracker.send(build);    }

   public void activityStop(Activity activity) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
      analytics.reportActivityStop(activity);
   }
}
