/*
 * Drives DeviceControlActivity, the screen for one tag, under Robolectric against a freshly
 * started BluetoothLeService. Before each test, setUp clears the app's static state through
 * Host.reset, enables the shadow adapter and starts the service. open launches the screen with the
 * extras the list sends and returns the service's Device for that address, so a test can compare
 * the screen, that in-memory Device and the copy saved under the DEVICE1 preference key. broadcast
 * sends the service's actions to the screen and idles the main looper so its receivers run before
 * the asserts.
 */
package com.htc.accessory.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.accessory.fetch.constants.BleCharacteristics;
import com.htc.accessory.fetch.constants.BleServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    /**
     * Address of the tag most tests open; the battery test also sends one update for a different
     * address to show that updates for other tags are ignored.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothLeService service;
    private DeviceControlActivity activity;
    /**
     * The same preference file the app saves tags in; tests read DEVICE1 back from it to check
     * what was persisted.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Runs before the service starts, so the tag map and the demo, email and debug flags left
        // by an earlier test are cleared first.
        Host.reset(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        preferences = Host.app().getSharedPreferences("HTCFETCHPREFS", Context.MODE_PRIVATE);
        service = Host.startService();
    }

    /**
     * Opens the screen with the intent the list sends for a tapped tag.
     */
    private Device open(String address, String name) {
        Intent intent = new Intent(Host.app(), DeviceControlActivity.class);
        intent.putExtra("DEVICE_NAME", name);
        intent.putExtra("DEVICE_ADDRESS", address);
        intent.putExtra("DEVICE_BONDED", true);
        // setup() takes the activity through create, start and resume, and idling the looper lets
        // queued work such as the service binding finish before the Device is looked up.
        activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The screen changes this same object, which is why tests can assert on it after a click.
        return BluetoothLeService.getDeviceFromMainList(address);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void broadcast(String action, String address, Object data) {
        Intent intent = new Intent(action).putExtra(BluetoothLeService.EXTRA_ADDRESS, address);
        // Integer payloads are used for signal strength; every other payload, including a null
        // one, goes through the String branch.
        if (data instanceof Integer) {
            intent.putExtra(BluetoothLeService.EXTRA_DATA, (Integer) data);
        } else {
            intent.putExtra(BluetoothLeService.EXTRA_DATA, (String) data);
        }
        Host.app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void demoModeShowsTheConnectedSampleTag() {
        // Entering demo mode before opening makes the screen show mDemoDevice as connected at 50%
        // battery and show the HelpOverlay2 overlay, without a real connection.
        DeviceControlActivity.bluetoothNotAvailable();
        Device demo = DeviceControlActivity.mDemoDevice;
        open(demo.getAddress(), demo.getName());
        assertEquals(demo.getName(), text(R.id.device_name));
        assertEquals(activity.getString(R.string.state_connected), text(R.id.connection_state));
        assertEquals("50%", text(R.id.battery_level));
        assertTrue(StartTest.shown(HelpOverlay2.class).isShowing());
    }

    @Test
    public void batterySignalAndVersionFollowTheirBroadcastsForThisTag() {
        Device device = open(ADDRESS, "HTC Fetch");
        // The 10% update targets another address and must leave the screen at 75%; the empty
        // version update below must not overwrite 1.2.3.
        broadcast(BluetoothLeService.ACTION_BATTERY, "66:55:44:33:22:11", "10%");
        broadcast(BluetoothLeService.ACTION_BATTERY, ADDRESS, "75%");
        broadcast(BluetoothLeService.ACTION_RSSI, ADDRESS, -60);
        broadcast(BluetoothLeService.ACTION_DATA_AVAILABLE, ADDRESS, "1.2.3");
        broadcast(BluetoothLeService.ACTION_DATA_AVAILABLE, ADDRESS, "");
        assertEquals("75%", text(R.id.battery_level));
        assertEquals(75, device.getBattery());
        assertEquals(-60, device.getStrength());
        assertTrue(text(R.id.signal_strength).contains("-60"));
        assertEquals("1.2.3", device.getSoftware());
        assertTrue(text(R.id.software_version).contains("1.2.3"));
    }

    @Test
    public void switchesChangeTheSavedTag() {
        Device device = open(ADDRESS, "HTC Fetch");
        // Each click turns a switch off from its starting on state; proximityin is not clicked, so
        // its saved value stays on.
        activity.findViewById(R.id.switch_proximityout).performClick();
        activity.findViewById(R.id.switch_findphone).performClick();
        assertFalse(device.isProximityout());
        Device saved = new Device(preferences.getString("DEVICE1", null));
        assertFalse(saved.isProximityout());
        assertFalse(saved.isFindPhone());
        assertTrue(saved.isProximityin());
    }

    @Test
    public void renameChangesTheNameAndAnEmptyNameChangesNothing() {
        // A tag that has no name yet.
        Device device = open(ADDRESS, null);
        // The tag was opened with a null name, so the first rename gives it a name for the first
        // time.
        EditText edit = (EditText) activity.findViewById(R.id.edit_name);
        edit.setText("Desk");
        activity.findViewById(R.id.rename).performClick();
        assertEquals("Desk", device.getName());
        assertEquals("Desk", new Device(preferences.getString("DEVICE1", null)).getName());
        assertEquals("Desk", text(R.id.device_name));

        // A name made only of spaces is rejected, so the name set above stays.
        edit.setText("  ");
        activity.findViewById(R.id.rename).performClick();
        assertEquals("Desk", device.getName());
    }

    @Test
    public void findWritesAlertLevelTwoAndStampsLastFind() {
        Device device = open(ADDRESS, "HTC Fetch");
        BluetoothGatt gatt = device.getBluetoothGatt();
        // The alert characteristic is added as write-without-response and announced through
        // notifyConnection, so the screen has something to write to before Find is pressed.
        shadowOf(gatt).addDiscoverableService(Host.gattService(BleServices.SVC_IMMEDIATE_ALERT, BleCharacteristics.CHAR_ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, (byte) 0));
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();

        // Read before the click, so the stamp check holds whatever the clock reads while the write
        // happens.
        long before = new Date().getTime();
        activity.findViewById(R.id.find).performClick();
        // Find writes the single byte 2, which is High Alert in the standard Immediate Alert
        // service.
        assertArrayEquals(new byte[] { 2 }, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(device.getLastFind() >= before);
    }

    @Test
    public void touchingTheLocationOpensTheMap() {
        Device device = open(ADDRESS, "My Keys");
        device.setLatitude(1.5);
        device.setLongitude(2.5);
        // The broadcast carries no data; it makes the screen redraw its location row from the
        // coordinates set on the Device just above.
        broadcast(BluetoothLeService.ACTION_LOCATION, ADDRESS, "");
        ViewGroup location = (ViewGroup) activity.findViewById(R.id.location);
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP on the row's first child is enough to start the map, without a preceding
        // ACTION_DOWN.
        location.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The coordinates appear twice, once as the geo point and once in the query, and the space
        // in the tag name is encoded as a plus.
        assertEquals("geo:1.5,2.5?z=14&q=1.5,2.5(My+Keys)", intent.getDataString());
    }

    @Test
    public void theAccountPickersResultReachesTheSettings() {
        // Debug mode and the PLAY flag are set before opening so that the settings dialog shows
        // the email checkbox.
        BluetoothLeService.debugMode = true;
        preferences.edit().putBoolean("PLAY", true).commit();
        open(ADDRESS, "HTC Fetch");
        activity.findViewById(R.id.settings_button).performClick();
        SettingsDialog settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        CheckBox email = (CheckBox) settings.findViewById(R.id.checkboxemail);
        assertTrue(email.isShown());
        email.performClick();

        // Checking the email box starts the account picker for a result; returning an account name
        // must save it as accountName and turn on sendEmail.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
        assertEquals("owner@example.com", preferences.getString("accountName", null));
        assertTrue(BluetoothLeService.sendEmail);
    }
}
