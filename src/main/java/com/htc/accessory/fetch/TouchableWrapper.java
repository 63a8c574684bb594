/*
 * Wraps map content so that lifting a finger anywhere inside opens a geo: URI at the stored
 * coordinates in an external map app, and logs the launch. The caller sets lat, lng and the device
 * name beforehand; unset coordinates are 0.0. The touch still reaches the child views afterwards.
 */
package com.htc.accessory.fetch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.htc.accessory.fetch.utils.EasyTracker;

class TouchableWrapper extends FrameLayout {

    private String deviceName = "";


    private Activity activity;


    public TouchableWrapper(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws.
        activity = (Activity) context;
    }

    private double lat;
    private double lng;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:

                // For example, lat 1.5, lng 2.5 and the name "My Tag" give
                // geo:1.5,2.5?z=14&q=1.5,2.5(My+Tag).
                String mapuri = "geo:" + this.lat + "," + this.lng + "?z=14&q=" + this.lat + "," + this.lng + "(" + this.deviceName + ")";

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapuri));
                activity.startActivity(intent);
                EasyTracker easyTracker = EasyTracker.getInstance(activity);
                easyTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("map").setLabel("launchGoogleMaps").build());
                break;
        }
        return super.dispatchTouchEvent(event);
    }


    public void setLat(double latitude) {
        this.lat = latitude;
    }

    public void setLng(double longitude) {
        this.lng = longitude;
    }


    public void setDeviceName(String deviceName) {

        // A null name keeps the previous value. Each whitespace character becomes '+' so the label
        // fits in the URI query.
        if (null != deviceName)
            this.deviceName = deviceName.replaceAll("\\s", "+");
    }
}
