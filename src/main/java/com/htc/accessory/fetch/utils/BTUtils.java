package com.htc.accessory.fetch.utils;

import android.bluetooth.BluetoothDevice;

/**
 * Bond and alias calls on a BluetoothDevice. The SDK hides some of them, so all are called by
 * reflection; callers catch the exceptions.
 */
public class BTUtils {

    public static boolean removeBond(BluetoothDevice btDevice) throws Exception {
        return (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(btDevice);
    }

    public static boolean createBond(BluetoothDevice btDevice) throws Exception {
        return (Boolean) BluetoothDevice.class.getMethod("createBond").invoke(btDevice);
    }

    /**
     * Before API 31 the platform returns a boolean; from then on a status code, where 0 is
     * success.
     */
    public static boolean setAlias(BluetoothDevice btDevice, String alias) throws Exception {
        Object result = BluetoothDevice.class.getMethod("setAlias", String.class).invoke(btDevice, alias);
        return result instanceof Boolean ? (Boolean) result : Integer.valueOf(0).equals(result);
    }
}
