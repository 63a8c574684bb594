/*
 * Robolectric tests that drive BluetoothLeService through Host, shadow GATT clients and the shadow
 * main looper. connectTag builds a connected tag with find-central, link-loss and battery
 * services; press sends the tag's button through a find-central notification; drop makes the link
 * fail. The tests cover reloading saved tags, connection setup, heart-rate parsing, alerting and
 * reconnecting after a drop, the phone alarm and its stopping, the camera-button path, the mail
 * task and Gmail request, and location fixes. Several checks poll with Thread.sleep, because the
 * service does part of its work on other threads.
 */
package com.htc.accessory.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.bluetooth.BluetoothProfile;

import com.htc.accessory.fetch.constants.BleCharacteristics;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.htc.accessory.fetch.constants.BleServices;
import com.htc.accessory.fetch.utils.AsyncLoadTasks;
import com.htc.accessory.fetch.utils.LocationClientCompat;
import com.htc.accessory.fetch.utils.LocationRequestCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    /**
     * The one address connectTag uses; broadcasts counts only intents carrying it.
     */
    private static final String ADDRESS = "00:11:22:33:44:66";

    private SharedPreferences preferences;
    private BluetoothLeService service;
    private BluetoothGattCharacteristic findCentral;
    private BluetoothGattCharacteristic linkLoss;

    @Before
    public void setUp() throws Exception {
        // Each test starts from Host.reset(true) with the adapter on and the same preferences file
        // the service saves tags to.
        Host.reset(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        preferences = Host.app().getSharedPreferences("HTCFETCHPREFS", Context.MODE_PRIVATE);
        // The phone's alarm tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * EXTRA_DATA of each broadcast with this action and ADDRESS, in send order; String.valueOf
     * turns an int into digits and a missing extra into "null".
     */
    private List<String> broadcasts(String action) {
        List<String> data = new ArrayList<String>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && ADDRESS.equals(intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS))) {
                data.add(String.valueOf(intent.getExtras().get(BluetoothLeService.EXTRA_DATA)));
            }
        }
        return data;
    }

    /**
     * Connects a tag with find-central, link loss and battery services, as the list would.
     */
    private Device connectTag() throws Exception {
        service = Host.startService();
        // connect() comes first so the Device and its GATT client exist before the services are
        // attached to that client.
        service.connect(ADDRESS, "HTC Fetch", true);
        Device device = BluetoothLeService.getDeviceFromMainList(ADDRESS);
        BluetoothGatt gatt = device.getBluetoothGatt();
        findCentral = Host.gattService(BleServices.SVC_FIND_CENTRAL, BleCharacteristics.CHAR_FIND_CENTRAL_CONFIG,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY).getCharacteristics().get(0);
        // The alert level starts at 0, so a later value of 2 shows the service wrote it.
        linkLoss = Host.gattService(BleServices.SVC_LINK_LOSS, BleCharacteristics.CHAR_ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, (byte) 0).getCharacteristics().get(0);
        // The services are added as discoverable before the connection is reported, so the
        // discovery that follows finds all three.
        shadowOf(gatt).addDiscoverableService(findCentral.getService());
        shadowOf(gatt).addDiscoverableService(linkLoss.getService());
        shadowOf(gatt).addDiscoverableService(Host.gattService(BleServices.SVC_BATTERY_SERVICE, BleCharacteristics.CHAR_BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, (byte) 75));
        // Lets the service enable notifications on find-central, which the connection test checks
        // through its descriptor.
        shadowOf(gatt).allowCharacteristicNotification(findCentral);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Runs the work the service posted to the main thread while connecting.
        ShadowLooper.idleMainLooper();
        return device;
    }

    private void press(Device device) {
        // The callback is called directly, as if the tag had sent this value.
        findCentral.setValue(new byte[] { 0x02 });
        BluetoothGatt gatt = device.getBluetoothGatt();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, findCentral);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The text of the service's notification once it reads "HTC Fetch " and the string expected,
     * or what it reads after 2 s. The service posts it from a thread of its own.
     */
    private String notification(int expected) throws InterruptedException {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        String text = null;
        // Polls notification 1 every 50 ms, 40 times, so it waits at most 2 s; it returns null if
        // nothing was posted.
        for (int i = 0; i < 40; i++) {
            Notification notification = shadowOf(manager).getNotification(1);
            text = notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (("HTC Fetch " + Host.app().getString(expected)).equals(text)) {
                break;
            }
            Thread.sleep(50);
        }
        return text;
    }

    /**
     * Depth-first search for the TextView whose text is the app name, which is the alert's custom
     * title.
     */
    private static TextView titleOf(View view) {
        if (view instanceof TextView && Host.app().getString(R.string.app_name).equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView title = titleOf(((ViewGroup) view).getChildAt(i));
            if (title != null) {
                return title;
            }
        }
        return null;
    }

    /**
     * The link drops: the stack reports the disconnection of a client that is no longer connected.
     */
    private void drop(BluetoothGatt gatt) {
        // The client is closed first, then told of the disconnection, as the stack does when the
        // link is lost.
        gatt.close();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void savedTagsReloadOnStartAndWhenBluetoothComesBack() throws Exception {
        // Two saved entries: DEVICE1 with a quoted date containing a comma and "null" for the
        // email, and DEVICE2 with fewer fields. The test expects the quoted comma kept, "null"
        // read as null, and Bag loaded without a GATT client and marked as deliberately
        // disconnected.
        preferences.edit()
                .putString("DEVICE1", "00:11:22:33:44:66,Keys,2,false,true,false,true,1.0,2.0,\"Dec 1, 2026\",false,true,null")
                .putString("DEVICE2", "00:11:22:33:44:77,Bag,0,false,false,true,true,3.0,4.0,\"\"")
                .commit();
        service = Host.startService();
        Device keys = BluetoothLeService.getDeviceFromMainList("00:11:22:33:44:66");
        Device bag = BluetoothLeService.getDeviceFromMainList("00:11:22:33:44:77");
        assertEquals("Dec 1, 2026", keys.getConnectDate());
        assertNull(keys.getEmail());
        assertFalse(keys.isProximityout());
        assertNotNull(keys.getBluetoothGatt());
        assertEquals("Bag", bag.getName());
        assertEquals(3.0, bag.getLatitude(), 0);
        assertNull(bag.getBluetoothGatt());
        assertTrue(bag.hasDeliberatelyDisconnected());

        // A name with a comma, and no name at all, come back as they were.
        keys.setName("Keys, home");
        bag.setName(null);
        service.persist();
        Host.reset(true);
        service.load();
        assertEquals("Keys, home", BluetoothLeService.getDeviceFromMainList("00:11:22:33:44:66").getName());
        assertNull(BluetoothLeService.getDeviceFromMainList("00:11:22:33:44:77").getName());

        // Twelve tags added to the two already listed make fourteen, but only DEVICE1 to DEVICE10
        // are expected in the store.
        for (int i = 0; i < 12; i++) {
            service.addDeviceToMainList(new Device(String.format("00:00:00:00:01:%02d", i), "Tag " + i));
        }
        service.persist();
        assertNotNull(preferences.getString("DEVICE10", null));
        assertNull(preferences.getString("DEVICE11", null));

        Host.reset(true);
        // Bluetooth going off and coming back should reload the list from the store: ten tags
        // after the reset.
        Intent turningOff = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        Host.app().sendBroadcast(turningOff);
        Host.app().sendBroadcast(on);
        ShadowLooper.idleMainLooper();
        assertEquals(10, service.getDeviceList().size());
    }

    @Test
    public void connectingSetsUpTheTagStepByStep() throws Exception {
        Device device = connectTag();
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_GATT_CONNECTED).size());
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED).size());
        // Setup is expected to enable find-central notifications, write level 2 to link loss,
        // broadcast the battery once as "75%" and record a connect date.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                findCentral.getDescriptor(BleCharacteristics.CHAR_CLIENT_CHARACTERISTIC_CONFIG).getValue());
        assertArrayEquals(new byte[] { 2 }, linkLoss.getValue());
        assertEquals(Collections.singletonList("75%"), broadcasts(BluetoothLeService.ACTION_BATTERY));
        assertTrue(device.getConnectDate().length() > 0);

        // A disconnect through the service marks the tag as deliberate and broadcasts the
        // disconnection.
        service.disconnect(device);
        assertTrue(device.hasDeliberatelyDisconnected());
        assertFalse(broadcasts(BluetoothLeService.ACTION_GATT_DISCONNECTED).isEmpty());
    }

    @Test
    public void aHeartRateNotificationReportsItsSixteenBitRate() throws Exception {
        Device device = connectTag();
        // Flags byte 0x01 sets bit 0, which marks a 16-bit rate; the next two bytes are
        // little-endian, so 0x40 then 0x01 give 0x0140, that is 320.
        BluetoothGattCharacteristic rate = Host.gattService(BleServices.SVC_HEART_RATE, BleCharacteristics.CHAR_HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, (byte) 0x01, (byte) 0x40, (byte) 0x01).getCharacteristics().get(0);
        BluetoothGatt gatt = device.getBluetoothGatt();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rate);
        assertEquals(Collections.singletonList("320"), broadcasts(BluetoothLeService.ACTION_DATA_AVAILABLE));
    }

    @Test
    public void anUnexpectedDropAlertsAndReconnectsAndTheReturnIsAnnounced() throws Exception {
        Device device = connectTag();
        BluetoothGatt first = device.getBluetoothGatt();
        // The drop should post the out-of-range notification, and after the looper runs there
        // should be a new GATT client and the previously-disconnected flag.
        drop(first);
        assertEquals("HTC Fetch " + Host.app().getString(R.string.outofrangeoroff), notification(R.string.outofrangeoroff));
        ShadowLooper.idleMainLooper();
        BluetoothGatt second = device.getBluetoothGatt();
        assertNotSame(first, second);
        assertTrue(device.hasPreviouslyDisconnected());

        // The reconnection on the new client should be announced with the connected text.
        shadowOf(second).notifyConnection(ADDRESS);
        assertEquals("HTC Fetch " + Host.app().getString(R.string.connected), notification(R.string.connected));
    }

    @Test
    public void aDeliberateDisconnectNeitherAlertsNorReconnects() throws Exception {
        Device device = connectTag();
        BluetoothGatt gatt = device.getBluetoothGatt();
        // A disconnect before the drop means no out-of-range notification within 2 s and no GATT
        // client left.
        service.disconnect(device);
        drop(gatt);
        ShadowLooper.idleMainLooper();
        assertNull(notification(R.string.outofrangeoroff));
        assertNull(device.getBluetoothGatt());
    }

    @Test
    public void theTagsButtonRingsThePhoneAndASecondPressStopsIt() throws Exception {
        Device device = connectTag();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Starts at volume 1 so the test can see it raised to the maximum and then put back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);

        press(device);
        // One press should turn the alarm stream to full, show the alert with an OK button and a
        // white title, and post notification 11 with an OK action.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(BleProfiles.alert.isShowing());
        assertEquals(Host.app().getString(R.string.OK), BleProfiles.alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        TextView title = titleOf(BleProfiles.alert.getWindow().getDecorView());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(11);
        assertEquals(Host.app().getString(R.string.OK), notification.actions[0].title.toString());

        // A second press should restore the volume and clear both the alert and the notification.
        press(device);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNull(BleProfiles.alert);
        assertNull(shadowOf(manager).getNotification(11));
    }

    @Test
    public void okOrThirtySecondsStopTheAlarm() throws Exception {
        Device device = connectTag();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // The first press's time; the waits below are measured from it.
        long first = new Date().getTime();
        press(device);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's OK action stops the alarm just as the dialog would.
        shadowOf(manager).getNotification(11).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNull(BleProfiles.alert);

        // A new alarm two seconds later outlives the first one's 30 s and stops at its own.
        Thread.sleep(2000);
        // lastFind is cleared so this press is not dropped by the recent-find check tested below.
        device.setLastFind(0);
        press(device);
        // At 31 s after the first press its 30 s limit has passed, yet the second alarm, started
        // about 2 s later, should still ring at full; by 33.5 s that one should have stopped too.
        Thread.sleep(first + 31000 - new Date().getTime());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Thread.sleep(first + 33500 - new Date().getTime());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNull(BleProfiles.alert);
    }

    @Test
    public void aPressRightAfterFindingTheTagIsDropped() throws Exception {
        Device device = connectTag();
        // A find stamped just now makes the press count as the tag's own notification: no alert,
        // and lastFind goes back to 0.
        device.setLastFind(new Date().getTime());
        press(device);
        assertNull(BleProfiles.alert);
        assertEquals(0, device.getLastFind());
    }

    @Test
    public void withACameraInFrontThePressTakesAPhoto() throws Exception {
        // With this manufacturer and a foreground process running the camera package, the press
        // should send CAMERA_BUTTON and show no alert.
        ShadowBuild.setManufacturer("HTC");
        ActivityManager.RunningAppProcessInfo camera = new ActivityManager.RunningAppProcessInfo("com.htc.camera", 1, new String[] { "com.htc.camera" });
        camera.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(camera));
        Device device = connectTag();
        press(device);
        assertNull(BleProfiles.alert);
        boolean sent = false;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            sent |= "android.intent.action.CAMERA_BUTTON".equals(intent.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void aDropWithMailOnRunsTheMailTask() throws Exception {
        // Mail on and an account stored, so a drop should start exactly one async task; the loop
        // waits up to 2 s for it.
        BluetoothLeService.sendEmail = true;
        preferences.edit().putString("accountName", "owner@example.com").commit();
        Device device = connectTag();
        drop(device.getBluetoothGatt());
        for (int i = 0; i < 40 && service.getNumAsyncTasks() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, service.getNumAsyncTasks());
        assertNotNull(service.getService());
    }

    @Test
    public void theMailReachesGmailWithTheTagsDetails() throws Exception {
        preferences.edit().putString("accountName", "owner@example.com").commit();
        service = Host.startService();
        // The mock transport answers every request with "{}", and the request object keeps the
        // body the Gmail client sent.
        MockLowLevelHttpRequest request = new MockLowLevelHttpRequest()
                .setResponse(new MockLowLevelHttpResponse().setContentType("application/json").setContent("{}"));
        MockHttpTransport transport = new MockHttpTransport.Builder().setLowLevelHttpRequest(request).build();
        service.setService(new Gmail.Builder(transport, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build());
        Device device = new Device("00:11:22:33:44:66", "My Keys");
        device.setConnectDate("Dec 1, 2026");
        device.setLatitude(51.5);
        device.setLongitude(-0.12);
        AsyncLoadTasks.run(service, preferences, device, service);
        for (int i = 0; i < 100 && request.getContentAsString().isEmpty(); i++) {
            Thread.sleep(50);
        }
        String json = request.getContentAsString();
        // The message is the "raw" field of the JSON body, Base64-encoded; decoding it gives the
        // mail text to check.
        String raw = json.substring(json.indexOf("\"raw\":\"") + 7, json.lastIndexOf('"'));
        String mail = new String(Base64.decodeBase64(raw), "UTF-8");
        assertTrue(mail, mail.contains("To: owner@example.com"));
        assertTrue(mail, mail.contains("Subject: My Keys"));
        assertTrue(mail, mail.contains("My Keys disconnected Dec 1, 2026 https://maps.google.com/maps?q=+51.5,-0.12"));

        // Gmail refuses the next one: the task fails and says so.
        request.setResponse(new MockLowLevelHttpResponse().setStatusCode(400));
        AsyncLoadTasks.run(service, preferences, device, service);
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("HTCFetch CommonAsyncTask").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(ShadowLog.getLogsForTag("HTCFetch CommonAsyncTask").isEmpty());
    }

    @Test
    public void theLocationClientLetsGoOfAPendingFixAndListensAgainAfterReconnecting() throws Exception {
        service = Host.startService();
        assertNull(service.getCurrentLocation());
        // The service is destroyed before a fix arrives, so the fix comes in while nothing of the
        // service listens.
        service.onDestroy();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(new Date().getTime());
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        LocationClientCompat client = new LocationClientCompat(Host.app(), service);
        client.connect();
        client.requestLocationUpdates(LocationRequestCompat.create(), service);
        // Disconnecting and connecting again should leave the new request registered: two update
        // listeners in the end.
        client.disconnect();
        client.connect();
        client.requestLocationUpdates(LocationRequestCompat.create(), service);
        assertEquals(2, shadowOf(manager).getRequestLocationUpdateListeners().size());
    }

    @Test
    public void aLocationFixLandsOnTheLastTag() throws Exception {
        Device device = connectTag();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // A fresh, 5 m accurate fix should be written onto the connected tag and broadcast once as
        // ACTION_LOCATION.
        fix.setAccuracy(5);
        fix.setTime(new Date().getTime());
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(51.5, device.getLatitude(), 0);
        assertEquals(-0.12, device.getLongitude(), 0);
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_LOCATION).size());
    }
}
