package com.htc.accessory.fetch.constants;

import java.util.UUID;

/**
 * GATT services the app uses. All but the find-central service are the standard Bluetooth SIG
 * services in the base UUID.
 */
public class BleServices {
    public static final UUID SVC_IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID SVC_LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    public static final UUID SVC_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SVC_HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID SVC_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * The tag's own service, which holds the find-central characteristic.
     */
    public static final UUID SVC_FIND_CENTRAL = UUID.fromString("7e2603aa-1eae-4cb5-b643-2c96ffd39fe5");
}
