package com.htc.accessory.fetch.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.accessory.fetch.BluetoothLeService;

/**
 * Starts BluetoothLeService after boot. The start-on-boot setting enables or disables this
 * component.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, BluetoothLeService.class));
        }
    }
}
