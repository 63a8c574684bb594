/*
 * Listens for system broadcasts about the Bluetooth adapter, bonding and power-off, and passes the
 * relevant ones to the BluetoothLeService given through setBleService. Adapter turning off and
 * device shutdown set the service's turned-off flag; adapter on clears it and, after a 1.5-second
 * pause, calls load on the service. Bond changes are only logged.
 */
package com.htc.accessory.fetch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothServiceBroadcastReceiver extends BroadcastReceiver {
    
    private static final String TAG = "BluetoothServiceBroadcastReceiver";
    /**
     * Must be set before an adapter-state or shutdown broadcast arrives, since those branches call
     * it without a null check.
     */
    private BluetoothLeService bleService;
  
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // extract action from intent
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra gives ERROR, which matches no case and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            
            switch (state) {

            case BluetoothAdapter.STATE_OFF:
                Log.i(TAG, "Bluetooth off");
                break;
                
            case BluetoothAdapter.STATE_TURNING_OFF:
                bleService.setBtTurnedOffFlag(true);
                Log.i(TAG, "Bluetooth is turning off...");
                break;
            
            case BluetoothAdapter.STATE_ON:
                bleService.setBtTurnedOffFlag(false);
                Log.i(TAG, "Bluetooth on");

                try {
                    // Blocks the thread running onReceive for 1.5 seconds before load; an
                    // interrupt is logged and load still runs.
                    Thread.sleep(1500);
                } catch (InterruptedException ie) {
                    Log.e(TAG, "pause after BT on interrupted" + ie.getMessage());
                }
                
                bleService.load();          
                break;
            
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.i(TAG, "Bluetooth turning on...");
                break;
            }
        
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

            BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Reads the device's current bond state rather than the intent's bond-state extra.
            switch (btdevice.getBondState()) {
            case BluetoothDevice.BOND_NONE:
                Log.d(TAG,  btdevice.getName() + " is no longer bonded");
                break;
            case BluetoothDevice.BOND_BONDING:
                Log.d(TAG, btdevice.getName() + " is bonding");
                break;
            case BluetoothDevice.BOND_BONDED:
                Log.d(TAG, btdevice.getName() + " finished bonding");
                break;
            }
        }else if(!action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
                        
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || 
            	"android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())) {

            	bleService.setBtTurnedOffFlag(true);
        		Log.i(TAG, "powering off...");        
            } 
        }
    }

    /**
     * Sends an intent with a literal action string and the given device as its device extra.
     */
    public static void sendRenameBroadcast(Context ctx, BluetoothDevice btdevice) {
    	
    	Intent intent = new Intent();
    	intent.setAction("android.bluetooth.BluetoothDevice.ACTION_NAME_CHANGED");
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btdevice);
        ctx.sendBroadcast(intent);
    }

	public BluetoothLeService getBleService() {
		return bleService;
	}

	public void setBleService(BluetoothLeService bleService) {
		this.bleService = bleService;
	}
}
