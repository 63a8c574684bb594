package com.htc.accessory.fetch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.htc.accessory.fetch.constants.BleCharacteristics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Test helper: starts BluetoothLeService as the system would, lets the list and control screens
 * bind to it, and clears the app's static state between tests.
 */
class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset(boolean bluetoothLe) throws Exception {
        Field map = BluetoothLeService.class.getDeclaredField("fetchdevices_map");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(null)).clear();
        DeviceControlActivity.demo = false;
        BluetoothLeService.sendEmail = false;
        BluetoothLeService.debugMode = false;
        // Stops an alarm a test left ringing, and lets the next service's context build the next.
        new BleProfiles(app()).dismiss();
        Field ringtone = BleProfiles.class.getDeclaredField("ringtone");
        ringtone.setAccessible(true);
        ringtone.set(null, null);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
    }

    /**
     * A GATT service with one characteristic, its value and a client configuration descriptor.
     */
    static BluetoothGattService gattService(UUID service, UUID characteristic, int properties, byte... value) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattCharacteristic.addDescriptor(new BluetoothGattDescriptor(BleCharacteristics.CHAR_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattCharacteristic.setValue(value);
        gattService.addCharacteristic(gattCharacteristic);
        return gattService;
    }

    /**
     * Creates the service and waits for the start-up thread that reloads the saved tags.
     */
    static BluetoothLeService startService() throws InterruptedException {
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
                service.onBind(new Intent()));
        return service;
    }
}
