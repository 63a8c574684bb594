package com.htc.accessory.fetch.constants;

import com.htc.accessory.fetch.BleProfiles;

import java.util.UUID;

/**
 * GATT characteristics and descriptors the app uses. Those BleProfiles already names are the same
 * UUIDs, so both names always match.
 */
public class BleCharacteristics {
    public static final UUID CHAR_BATTERY_LEVEL = BleProfiles.UUID_BATTERY_LEVEL;
    public static final UUID CHAR_ALERT_LEVEL = BleProfiles.UUID_ALERT_LEVEL;
    public static final UUID CHAR_SOFTWARE_REVISION_STRING = BleProfiles.UUID_SOFTWARE_REVISION_STRING;
    public static final UUID CHAR_FIND_CENTRAL_CONFIG = BleProfiles.UUID_FIND_CENTRAL;
    public static final UUID CHAR_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * True when bit number bit (0 is the lowest) of value is set.
     */
    public static boolean checkBit(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }
}
