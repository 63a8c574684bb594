/*
 * Drives DeviceScanActivity, the list of tags, under Robolectric against a freshly started
 * BluetoothLeService. setUp clears static state, marks the list's first run as done, enables the
 * shadow adapter and starts the service; each test then seeds saved tags, bonded devices or scan
 * results before launch builds the activity and takes its ListView. Rows are built by calling the
 * list adapter's getView directly, menu state is read by rebuilding the options menu on a
 * RoboMenu, and scanning is observed through the LE scan callbacks registered on the shadow
 * adapter. Swipes are sent as raw touch events to the list.
 */
package com.htc.accessory.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    private BluetoothAdapter adapter;
    private BluetoothLeService service;
    private DeviceScanActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.reset(true);
        // Marks the list's first run as done in the app's preference file before any activity is
        // built.
        Host.app().getSharedPreferences("HTCFETCHPREFS", Context.MODE_PRIVATE).edit().putBoolean("FIRSTRUNLIST", false).commit();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        service = Host.startService();
    }

    private BluetoothDevice remote(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void launch() {
        activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        list = activity.getListView();
    }

    private View row(int position) {
        // Passing null as convertView builds a fresh row on each call, so a test can also pass in
        // an old row to check recycling.
        return list.getAdapter().getView(position, null, list);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.device_name)).getText().toString();
    }

    private Menu menu() {
        // A new menu is built on each call, so item visibility reflects the activity's scanning
        // state at that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private Set<BluetoothAdapter.LeScanCallback> scans() {
        // The callbacks currently registered for an LE scan; an empty set means no scan is
        // running.
        return shadowOf(adapter).getLeScanCallbacks();
    }

    @Test
    public void rowsComeFromSavedAndBondedTagsWithStateCircles() {
        Device saved = new Device("00:00:00:00:00:01", "My Keys");
        saved.setConnectDate("today");
        saved.setConnectionState(BluetoothProfile.STATE_CONNECTED);
        service.addDeviceToMainList(saved);
        // Saved with a connect date but left in its default state, so its row should show the red
        // circle, while the connected tag above shows green.
        Device dropped = new Device("00:00:00:00:00:02", "My Bag");
        dropped.setConnectDate("today");
        service.addDeviceToMainList(dropped);
        // Two bonded HTC Fetch devices and a headset: the test expects 4 rows in all, the two
        // saved tags and the two Fetch devices, with the second Fetch shown as HTC Fetch 2.
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(remote("00:00:00:00:00:03", "HTC Fetch"));
        bonded.add(remote("00:00:00:00:00:04", "HTC Fetch"));
        bonded.add(remote("00:00:00:00:00:05", "Headset"));
        shadowOf(adapter).setBondedDevices(bonded);
        launch();

        assertEquals(4, list.getAdapter().getCount());
        Set<String> names = new HashSet<String>();
        int connected = 0, never = 0;
        for (int i = 0; i < 4; i++) {
            names.add(name(i));
            View circle = row(i).findViewById(R.id.statecircle);
            Device device = (Device) list.getAdapter().getItem(i);
            // Remembers the position of the connected tag and of a tag with an empty connect date,
            // for the recycling check below.
            connected = device == saved ? i : connected;
            never = device.getConnectDate().isEmpty() ? i : never;
            // Bonded tags that were never connected expect no background, written here as 0.
            int expected = device == saved ? R.drawable.greencircle : device == dropped ? R.drawable.redcircle : 0;
            assertEquals(device.getName(), expected, circle.getBackground() == null ? 0 : shadowOf(circle.getBackground()).getCreatedFromResId());
        }
        assertTrue(names.contains("HTC Fetch"));
        assertTrue(names.contains("HTC Fetch 2"));
        assertTrue(names.contains("My Keys"));

        // A row that showed a circle, recycled for a tag never connected, shows none.
        View recycled = list.getAdapter().getView(never, row(connected), list);
        assertNull(recycled.findViewById(R.id.statecircle).getBackground());
    }

    @Test
    public void scanKeepsFetchTagsRefreshKeepsAllAndStopEndsIt() {
        launch();
        // Cleared so the analytics check only sees log lines from this menu click.
        ShadowLog.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_scan));
        assertEquals(1, scans().size());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menu_stop).isVisible());
        assertFalse(menu.findItem(R.id.menu_scan).isVisible());
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("menu_scan"));

        BluetoothAdapter.LeScanCallback callback = scans().iterator().next();
        // During a scan started from menu_scan, only the HTC Fetch result becomes a row, and its
        // address line is hidden.
        callback.onLeScan(remote("00:00:00:00:00:06", "HTC Fetch"), -50, new byte[0]);
        callback.onLeScan(remote("00:00:00:00:00:07", "Watch"), -50, new byte[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, row(0).findViewById(R.id.device_address).getVisibility());

        // Stopping removes the scan callback and swaps the menu back to show the scan item.
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        assertTrue(scans().isEmpty());
        assertFalse(menu().findItem(R.id.menu_stop).isVisible());

        // Refresh starts another scan that keeps every device, so the Watch appears as a second
        // row with its address shown.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        callback = scans().iterator().next();
        callback.onLeScan(remote("00:00:00:00:00:06", "HTC Fetch"), -50, new byte[0]);
        callback.onLeScan(remote("00:00:00:00:00:07", "Watch"), -50, new byte[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        TextView address = (TextView) row(1).findViewById(R.id.device_address);
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals("00:00:00:00:00:07", address.getText().toString());

        // Advancing ten seconds of looper time lets the scheduled stop run, which ends the scan
        // and brings back the scan item.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(scans().isEmpty());
        assertTrue(menu().findItem(R.id.menu_scan).isVisible());
    }

    private void swipe(float toX) {
        // Swipes the first visible row from x=5 to toX with two moves and a release, then advances
        // one second so posted work runs.
        View child = list.getChildAt(0);
        // Touches land on the vertical middle of the row so the list applies them to that row.
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void swipingASavedTagAwayForgetsIt() {
        BluetoothDevice tag = remote("00:00:00:00:00:08", "HTC Fetch");
        shadowOf(tag).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(tag).setCreatedBond(true);
        service.addDeviceToMainList(new Device(tag, true));
        // Persisted so the full swipe can be shown to remove the DEVICE1 preference as well.
        service.persist();
        launch();
        assertEquals(1, list.getChildCount());

        // A 40-pixel swipe does not dismiss the row: the tag stays in the service and stays
        // bonded.
        swipe(40);
        assertEquals(1, service.getDeviceList().size());
        assertEquals(BluetoothDevice.BOND_BONDED, tag.getBondState());

        // A swipe across almost the full list width removes the row, drops the tag from the
        // service, unbonds it and deletes its saved entry.
        swipe(list.getWidth() - 5);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(service.getDeviceList().isEmpty());
        assertEquals(BluetoothDevice.BOND_NONE, tag.getBondState());
        assertNull(Host.app().getSharedPreferences("HTCFETCHPREFS", Context.MODE_PRIVATE).getString("DEVICE1", null));
    }

    @Test
    public void tappingATagOpensItsControlScreen() throws Exception {
        BluetoothDevice tag = remote("00:00:00:00:00:09", "HTC Fetch");
        shadowOf(tag).setBondState(BluetoothDevice.BOND_BONDED);
        service.addDeviceToMainList(new Device(tag, true));
        launch();

        // The tap sends the name, address and bonded flag that the control screen reads from its
        // intent.
        list.performItemClick(row(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("HTC Fetch", intent.getStringExtra("DEVICE_NAME"));
        assertEquals("00:00:00:00:00:09", intent.getStringExtra("DEVICE_ADDRESS"));
        assertTrue(intent.getBooleanExtra("DEVICE_BONDED", false));
    }

    @Test
    public void withoutAnAdapterScanAndRefreshStartNoScan() throws Exception {
        // With no BLE feature and no adapter, both menu clicks are handled but no scan starts, so
        // the scan item stays visible.
        Host.reset(false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_scan));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
        assertTrue(menu().findItem(R.id.menu_scan).isVisible());
    }

    @Test
    public void withoutBluetoothLeATapOpensTheDemoTag() throws Exception {
        // Without the BLE feature the list turns on demo mode, and a tap opens the demo tag's
        // address instead of the tapped tag's.
        Host.reset(false);
        service.addDeviceToMainList(new Device("00:00:00:00:00:0A", "HTC Fetch"));
        launch();
        assertTrue(DeviceControlActivity.demo);

        list.performItemClick(row(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(DeviceControlActivity.mDemoDevice.getAddress(), intent.getStringExtra("DEVICE_ADDRESS"));
    }
}
