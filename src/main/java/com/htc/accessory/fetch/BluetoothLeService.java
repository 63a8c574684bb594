/*
 * Keeps GATT connections to several Bluetooth LE tags, holds them in a static map keyed by
 * address, and reports connection changes, characteristic values and location fixes as broadcasts
 * that carry the device address. onCreate sets up the location client and, on a worker thread
 * after a 1.5 s pause, removes the bonds of paired Fetch tags on some phones, then reloads the
 * saved devices and reconnects those saved as connected. The GATT callback tracks each device's
 * state and repeats service discovery until enough services appear. A finished discovery turns on
 * the find-central notification, whose descriptor write leads to a link-loss write and then a
 * battery read. On an unplanned drop, the callback posts a close and then an autoconnect to the
 * main looper and may show a notification or queue a Gmail message; persist and load save and
 * restore up to mLimit devices as preference strings.
 */
package com.htc.accessory.fetch;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.htc.accessory.fetch.constants.BleCharacteristics;
import com.htc.accessory.fetch.constants.BleServices;
import com.htc.accessory.fetch.utils.AsyncLoadTasks;
import com.htc.accessory.fetch.utils.BTUtils;
import com.htc.accessory.fetch.utils.ConnectionCallbacks;
import com.htc.accessory.fetch.utils.LocationClientCompat;
import com.htc.accessory.fetch.utils.LocationRequestCompat;
import com.htc.accessory.fetch.utils.TaskCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothLeService extends Service implements LocationListener, ConnectionCallbacks, TaskCallback {
	private final static String TAG = "HTCFetch BluetoothLeService";

	/**
	 * Preference key for the Gmail account name, read from PREFERENCE_FILE_NAME only in the
	 * proximity-out email path of onConnectionStateChange.
	 */
	static final String PREF_ACCOUNT_NAME = "accountName";
	private static final String PREFERENCE_FILE_NAME = "HTCFETCHPREFS";

	/**
	 * The scope string has no semicolon, so the split gives a one-element list, which
	 * GoogleAccountCredential.usingOAuth2 receives.
	 */
	private final List<String> SCOPE = Arrays
			.asList("https://www.googleapis.com/auth/gmail.compose".split(";"));
	/**
	 * Both are rebuilt by setGmailService each time an email is about to be queued; service is
	 * handed out to the async task through getService.
	 */
	private GoogleAccountCredential credential;
	private Gmail service;

	private LocationClientCompat mLocationClientCompat;
	private LocationRequestCompat mLocationRequestCompat;
	/**
	 * The one device that onLocationChanged updates: each call to requestLocationUpdate, or to
	 * updateLocation while the location client exists, replaces it, so earlier devices stop
	 * receiving fixes.
	 */
	private Device lastDevice;

	/**
	 * Intent actions for sendBroadcast; every broadcast carries EXTRA_ADDRESS when a device is
	 * known. EXTRA_DATA holds a String for battery and characteristic data and an int for RSSI, so
	 * receivers must read it with the matching getter.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.htc.fetch.ACTION_GATT_CONNECTED";//$NON-NLS-1$
	public static final String ACTION_GATT_DISCONNECTED = "com.htc.fetch.ACTION_GATT_DISCONNECTED";//$NON-NLS-1$
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.htc.fetch.ACTION_GATT_SERVICES_DISCOVERED";//$NON-NLS-1$
	public static final String ACTION_DATA_AVAILABLE = "com.htc.fetch.ACTION_DATA_AVAILABLE";//$NON-NLS-1$
	public static final String EXTRA_DATA = "com.htc.fetch.EXTRA_DATA";//$NON-NLS-1$
	public static final String ACTION_LOCATION = "com.htc.fetch.LOCATION";//$NON-NLS-1$
	public static final String ACTION_BATTERY = "com.htc.fetch.EXTRA_BATTERY";//$NON-NLS-1$
	public static final String ACTION_RSSI = "com.htc.fetch.EXTRA_RSSI";//$NON-NLS-1$
	public static final String EXTRA_ADDRESS = "com.htc.fetch.ADDRESS";//$NON-NLS-1$

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Static and keyed by device address, shared with the static getDeviceFromMainList. Synchronized,
	 * because the start-up load, GATT callbacks and the screens reach it from different threads.
	 */
	private static Map<String, Device> fetchdevices_map = Collections.synchronizedMap(new HashMap<String, Device>());

	private BluetoothManager mBluetoothManager;

	/**
	 * Stays false except on API levels above 19 where the manufacturer lacks "HTC" or the product
	 * contains "google"; only when true are Fetch bonds removed in onCreate.
	 */
	protected boolean isNonHtcL;

	public static boolean debugMode = false;

	/**
	 * Gates the Gmail email in the proximity-out path, together with hasPlayServices and a saved
	 * account name.
	 */
	public static boolean sendEmail = false;

	/**
	 * Static and written once per onCreate from the Play services check; read from the
	 * notification thread without an instance.
	 */
	static boolean hasPlayServices;

	// Code to manage Service lifecycle.
	@Override
	public void onCreate() {
		super.onCreate();
		// Above API 19, persist and load use 10 preference slots instead of 5. The array is
		// reallocated here because the field initializer already sized it with the old limit of 5.
		if (Build.VERSION.SDK_INT > 19) {
			mLimit = 10;
			devices = new String[mLimit];
		}
		hasPlayServices = LocationClientCompat.isPlayServicesSupported(getApplicationContext());
		// Must run before load, since connect and disconnect call requestLocationUpdate and
		// updateLocation on the location client.
		setUpLocationClientIfNeeded();
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (initialize()) {
			// The worker thread keeps the 1.5 s sleep, and the 400 ms sleep inside each connect
			// issued by load, off the main thread.
			new Thread() {
				@Override
				public void run() {
					delay(1500);
					// When the receiver has already marked Bluetooth as off, the thread neither
					// removes bonds nor loads saved devices.
					if (!BluetoothLeService.btTurnedOffFlag) {
						isNonHtcL = false;
						if (Build.VERSION.SDK_INT > 19) {
							isNonHtcL = true;
							// Example: MANUFACTURER "HTC" with a product name lacking "google"
							// keeps the flag false; any other manufacturer on API 20+ sets it
							// true.
							if (Build.MANUFACTURER.contains("HTC") && !Build.PRODUCT.contains("google")) {//$NON-NLS-1$ //$NON-NLS-2$
								isNonHtcL = false;
							}
						}
						// on non-HTC phones, remove the bonds of paired Fetch devices
						Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
						if (pairedDevices.size() > 0) {
							for (BluetoothDevice btdevice : pairedDevices) {
								String name = btdevice.getName();
								// Only bonded devices whose name contains "HTC Fetch" are
								// unbonded, and only when isNonHtcL is true; a failure is logged
								// and the loop moves to the next device.
								if (name != null && name.contains("HTC Fetch") && isNonHtcL) {//$NON-NLS-1$
									try {
										boolean result = BTUtils.removeBond(btdevice);
										Log.i(TAG, name + ": REMOVE bond = " + result);//$NON-NLS-1$
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						// load runs last on this thread, so any reconnects it starts come after
						// the bond removal above.
						load();
					}
				}
			}.start();
		}
		IntentFilter bluetoothIntentFilter = new IntentFilter();
		bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		bluetoothIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
		bluetoothIntentFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
		// The receiver gets the service reference before registration, so it already holds the
		// service when the first broadcast arrives.
		mBluetoothIntentReceiver.setBleService(this);
		registerReceiver(mBluetoothIntentReceiver, bluetoothIntentFilter);
	}

	@Override
	public void onDestroy() {
		// Each GATT client is closed but nothing is persisted here. The static map keeps its
		// entries for as long as the process lives, and the next onCreate reloads them from
		// preferences.
		super.onDestroy();
		if (mLocationClientCompat != null) {
			mLocationClientCompat.disconnect();
		}
		for (Device device : getDeviceList()) {
			close(device);
		}
		unregisterReceiver(mBluetoothIntentReceiver);
	}

	/**
	 * Returns the running service itself, so only binders in the same process can use it.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * The manager is looked up once and cached, while the adapter is fetched again on each call; a
	 * false result makes onCreate skip the bond cleanup and load.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");//$NON-NLS-1$
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");//$NON-NLS-1$
			return false;
		}

		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may restart the service after killing it. The restart runs onCreate again,
		// which reloads and reconnects the saved devices.
		return START_STICKY;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @param name
	 *            The device name of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The connection result is reported
	 *         asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	public boolean connect(final String address, String name, boolean bonded) {
		// A null result means the address is new, and a Device is created further down; the demo
		// branch uses the lookup as is.
		Device device = fetchdevices_map.get(address);
		// Demo mode fakes a connected device at 50% battery and never touches Bluetooth.
		if (DeviceControlActivity.demo) {
			device.setBattery(50);
			device.setConnectionState(BluetoothProfile.STATE_CONNECTED);
			persist();
			broadcastUpdate(device, ACTION_GATT_CONNECTED);
		} else {
			if (mBluetoothAdapter == null || address == null) {
				Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");//$NON-NLS-1$
				// The broadcast goes out even when device is null; broadcastUpdate then leaves out
				// the address extra.
				broadcastUpdate(device, ACTION_GATT_DISCONNECTED);
				return false;
			}
			BluetoothDevice btdevice = null;
			try {
				// getRemoteDevice throws IllegalArgumentException for a malformed address, which
				// leaves btdevice null and ends the call below.
				btdevice = mBluetoothAdapter.getRemoteDevice(address);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, e.getMessage());
			}
			if (btdevice == null) {
				Log.e(TAG, "Device not found.  Unable to connect.");//$NON-NLS-1$
				broadcastUpdate(device, ACTION_GATT_DISCONNECTED);
				return false;
			}
			// We want to connect to the GATT Server on the device.
			// This is specified by setting autoConnect to false
			BluetoothGatt bluetoothGatt = null;
			if (device != null) {
				device.setBluetoothDevice(btdevice);
				bluetoothGatt = device.getBluetoothGatt();
				// An existing client is not replaced. The stack's own GATT state decides:
				// disconnected in the stack but not here leads to disconnect(), and connected
				// refreshes battery and location; every other state returns true without a new
				// connectGatt.
				if (bluetoothGatt != null) {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					int currentState = bluetoothManager.getConnectionState(bluetoothGatt.getDevice(), BluetoothProfile.GATT);
					if (currentState == BluetoothProfile.STATE_DISCONNECTED && device.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
						// the stack reports the device disconnected although it is still marked connected
						disconnect(device);
						return false;
					} else if (currentState == BluetoothProfile.STATE_CONNECTED) {
						device.setConnectionState(BluetoothProfile.STATE_CONNECTED);
						updateBattery(device.getAddress());
						requestLocationUpdate(device);
						updateLocation(device);
						broadcastUpdate(device, ACTION_GATT_CONNECTED);
					}
					return true;
				}
				// we are going to connect again, clear the previously disconnected flag
				device.setPreviouslyDisconnected(false);
			} else {
				// A new address gets a Device entry in the shared map before connecting, so the
				// GATT callbacks can find it by address.
				device = new Device(btdevice, bonded);
				device.setName(name);
				addDeviceToMainList(device);
				// start tracking location
				requestLocationUpdate(device);
			}
			// Clearing the flag lets an unplanned drop of this new connection take the autoconnect
			// path in onConnectionStateChange.
			if (device.hasDeliberatelyDisconnected()) {
				device.setDeliberatelyDisconnected(false);
			}
			// Sleeps 400 ms on the calling thread before connecting; the result arrives later in
			// mGattCallback.
			delay(400);
			bluetoothGatt = btdevice.connectGatt(this, false, mGattCallback);
			// The stored client is what onConnectionStateChange compares against, and what close()
			// releases.
			device.setBluetoothGatt(bluetoothGatt);
		}
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect(Device device) {
		// if already disconnected, notify and do nothing
		if (device != null && device.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
			// Demo mode passes even without an adapter and only updates state, preferences and
			// broadcasts.
			if (mBluetoothAdapter != null || DeviceControlActivity.demo) {
				// State and the deliberate flag are set before the GATT disconnect. The callback
				// that follows then skips both the reconnect and the proximity-out alert.
				device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
				// Records the current best fix as the device's last known position while it is
				// disconnected.
				updateLocation(device);

				if (!DeviceControlActivity.demo) {
					device.setDeliberatelyDisconnected(true);
					device.setPreviouslyDisconnected(false);

					BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
					if (bluetoothGatt != null) {
						// disconnect() is issued after a 400 ms sleep on the calling thread.
						// close() runs later on the main looper after a further 400 ms sleep
						// there, so the client is released only after the disconnect call.
						delay(400);
						bluetoothGatt.disconnect();
						Runnable task = new Runnable() {
							public void run() {
								delay(400);
								close(device);
							}
						};
						new Handler(Looper.getMainLooper()).post(task);
					}
					broadcastUpdate(device, ACTION_GATT_DISCONNECTED);

					// While the Bluetooth-off flag is set, the disconnected state is not written,
					// and the last saved entry stays in preferences.
					if (!btTurnedOffFlag) {
						persist();
					}
				} else {
					persist();
					broadcastUpdate(device, ACTION_GATT_DISCONNECTED);
				}
			} else {
				Log.w(TAG, "BluetoothAdapter not initialized");//$NON-NLS-1$
				broadcastUpdate(device, ACTION_GATT_DISCONNECTED);
			}
		} else {
			// Device is already disconnected, notify app.
			broadcastUpdate(device, ACTION_GATT_DISCONNECTED);
		}
	}

	/**
	 * Sleeps on whatever thread calls it, including the main thread in the posted tasks; an
	 * interrupt is only printed and the sleep ends early.
	 */
	private void delay(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are released properly.
	 */
	public void close(Device device) {
		// Clearing the stored client makes later reads, writes and RSSI calls no-ops, and makes
		// connect() open a fresh client.
		if (device != null) {
			BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
			if (bluetoothGatt != null) {
				try {
					bluetoothGatt.close();
				} catch (Exception e) {
					// A failing close is logged by device name, and the reference is still
					// cleared.
					Log.w(TAG, device.getName() + " " + e);
				}
				device.setBluetoothGatt(null);
			}
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		// Nothing happens unless the device is marked connected and has a client; the value
		// arrives in onCharacteristicRead.
		if (device != null && device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
			if (mBluetoothAdapter == null) {
				Log.w(TAG, "BluetoothAdapter not initialized");//$NON-NLS-1$
				return;
			} else if (bluetoothGatt == null) {
				Log.w(TAG, "bluetoothGatt not initialized for " + device.getAddress());//$NON-NLS-1$
				return;
			}
			bluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/**
	 * Request a write on a given {@code BluetoothGattCharacteristic}.
	 * The write result is reported
	 * asynchronously through the 
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to write to.
	 */
	public boolean writeCharacteristic(Device device, BluetoothGattCharacteristic characteristic) {
		// Returns false when the device is missing, not connected or has no client; otherwise it
		// returns the platform's answer to queuing the write.
		if (device != null) {
			if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
				if (bluetoothGatt != null) {
					return bluetoothGatt.writeCharacteristic(characteristic);
				}
			}
		}
		return false;
	}

	/**
	 * Enables or disables notification on this device for a given characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public boolean setCharacteristicNotification(Device device, BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Enabling takes two steps: the local setCharacteristicNotification, then a write of the
		// descriptor that BleProfiles.getdescriptor picks. The result is true only when that
		// descriptor write was queued, and its completion arrives in onDescriptorWrite.
		boolean ok = false;
		if (device != null && device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
			if (mBluetoothAdapter == null) {
				Log.w(TAG, "BluetoothAdapter not initialized");//$NON-NLS-1$
			} else if (bluetoothGatt == null) {
				Log.w(TAG, "BluetoothGatt not available");//$NON-NLS-1$
			} else {
				if (!bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
					Log.w(TAG, "setCharacteristicNotification failed");
				} else {
					UUID descriptorUUID = BleProfiles.getdescriptor(characteristic);
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
					// Without the descriptor the method returns false, even though local
					// notification was already switched.
					if (descriptor != null) {
						if (enabled) {
							if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
								Log.e(TAG, "setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) FAILED");
							}
						} else {
							if (!descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
								Log.e(TAG, "setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) FAILED");
							}
						}
						ok = bluetoothGatt.writeDescriptor(descriptor);
						if (!ok) {
							Log.e(TAG, "bluetoothGatt.writeDescriptor " + descriptor.getUuid().toString() + " FAILED");
						}
					}
				}
			}
		}
		return ok;
	}

	// update location anytime a device connects. Start updating location
	public void requestLocationUpdate(Device device) {
		// Registers this service as listener on every call and points lastDevice at this device.
		mLocationClientCompat.requestLocationUpdates(mLocationRequestCompat, this);
		lastDevice = device;
	}

	public void removeLocationUpdates() {
		mLocationClientCompat.removeLocationUpdates(this);
	}

	/**
	 * Coordinates are copied and ACTION_LOCATION is sent only when the client is connected and has
	 * a last best fix; otherwise the device keeps its old position.
	 */
	private void updateLocation(Device device) {
		if (mLocationClientCompat != null) {
			lastDevice = device;
		}
		Location loc = getCurrentLocation();
		if (loc != null) {
			device.setLatitude(loc.getLatitude());
			device.setLongitude(loc.getLongitude());
			broadcastUpdate(device, ACTION_LOCATION);
		}
	}

	// ----------------------------------- end location

	public void setProximityOutFromAddress(String deviceAddress, boolean enable) {
		Device device = getDeviceFromMainList(deviceAddress);
		// Acts only on a change of setting: the flag is stored, then 2 when enabled or 0 when
		// disabled is written to the device's link-loss alert level.
		if (device != null && enable != device.isProximityout()) {
			device.setProximityout(enable);
			byte value = 0;
			if (device.isProximityout()) {
				value = (byte) 2;
			}
			setLinkLoss(device, value);
		}
	}

	public void setProximityInFromAddress(String deviceAddress, boolean enable) {
		Device device = getDeviceFromMainList(deviceAddress);
		// Only the flag changes here; onConnectionStateChange reads it to decide on the
		// "connected" notification after an autoconnect.
		if (device != null && enable != device.isProximityin()) {
			device.setProximityin(enable);
		}
	}

	public void setFindPhoneFromAddress(String deviceAddress, boolean enable) {
		Device device = getDeviceFromMainList(deviceAddress);
		// Only the stored flag changes; no GATT write is made here.
		if (device != null && enable != device.isFindPhone()) {
			device.setFindPhone(enable);
		}
	}

	public void updateName(String deviceAddress, String deviceName) {
		Device device = getDeviceFromMainList(deviceAddress);
		if (device != null) {
			// Changes the in-memory name only; it reaches preferences on the next persist.
			device.setName(deviceName);
		}
	}

	public void setNewLocationFromAddress(String deviceAddress, double latitude, double longitude) {
		Device device = getDeviceFromMainList(deviceAddress);
		if (device != null) {
			// Coordinates are taken only while connected, and no broadcast is sent.
			if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				device.setLatitude(latitude);
				device.setLongitude(longitude);
			}
		}
	}

	public void addDeviceToMainList(Device device) {
		// An entry with the same address is replaced.
		synchronized (device) {
			fetchdevices_map.put(device.getAddress(), device);
		}
	}

	public void removeDeviceFromMainList(final Device device) {
		synchronized (device) {
			// Runs the same disconnect-and-close sequence as disconnect(), but holds the device
			// lock through the 400 ms sleep and also drops the map entry.
			device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			// Empty date makes a re-added device count as a first connection when it connects.
			device.setConnectDate("");
			device.setDeliberatelyDisconnected(true);
			device.setPreviouslyDisconnected(false);
			BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
			if (bluetoothGatt != null) {
				delay(400);
				bluetoothGatt.disconnect();
				Runnable task = new Runnable() {
					public void run() {
						delay(400);
						close(device);
					}
				};
				new Handler(Looper.getMainLooper()).post(task);
			}
			fetchdevices_map.remove(device.getAddress());
			// Rewriting the slots after removal clears the last used one, so load does not restore
			// this device.
			persist();
		}
	}

	public static Device getDeviceFromMainList(String keyaddress) {
		// A null address returns null, so callers need no separate check.
		if (keyaddress == null) {
			return null;
		} else {
			return fetchdevices_map.get(keyaddress);
		}
	}

	public List<Device> getDeviceList() {
		// Returns a copy, so callers such as persist, load and onDestroy can loop over it while
		// the map changes.
		return new ArrayList<Device>(fetchdevices_map.values());
	}

	@Override
	public Gmail getService() {
		return service;
	}

	@Override
	public void setService(Gmail service) {
		this.service = service;
	}

	public void broadcastDeviceLocation(Device updateddevice) {
		// The coordinates go into the map's entry for that address, which can be a different
		// object from the argument if the entry was replaced; unknown addresses are ignored.
		Device device = getDeviceFromMainList(updateddevice.getAddress());
		if (device != null) {
			device.setLatitude(updateddevice.getLatitude());
			device.setLongitude(updateddevice.getLongitude());
			broadcastUpdate(device, ACTION_LOCATION);
		}
	}

	/*------Bluetooth LE Callback rd/wr ------- */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Callbacks for an address not in the map are only logged. A stored client that differs
		// from the callback's is closed and replaced, so the device always holds the client that
		// reported last. CONNECTED sets the connect date, starts service discovery, persists and
		// broadcasts. An autoconnect reconnect may also notify when proximity-in is set.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Device device = fetchdevices_map.get(gatt.getDevice().getAddress());
			if (device == null) {
				Log.e(TAG, "onConnectionStateChange: device is null");
			} else {
				// if using multiple connection, reset the gatt to the new gatt
				if (device.getBluetoothGatt() != null && device.getBluetoothGatt().equals(gatt) == false) {
					// close the old gatt for new connection
					device.getBluetoothGatt().close();
					device.setBluetoothGatt(gatt);

				} else if (device.getBluetoothGatt() == null) {
					device.setBluetoothGatt(gatt);
				}
				String intentAction;
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					intentAction = ACTION_GATT_CONNECTED;
					synchronized (device) {
						device.setConnectionState(BluetoothProfile.STATE_CONNECTED);
						updateLocation(device);
						// set the connect date if it isn't set
						if (device.getConnectDate().length() == 0) {
							String connectdate = DateFormat.getDateTimeInstance().format(new Date());
							device.setConnectDate(connectdate);
							Log.i(TAG, device.getName() + " connected to GATT server at " + connectdate);
							retries = 0;
							device.getBluetoothGatt().discoverServices();
						} else { // already connected - this was a reconnection
							String connectdate = DateFormat.getDateTimeInstance().format(new Date());
							device.setConnectDate(connectdate);
							Log.i(TAG, device.getName() + " reconnected to GATT server at " + connectdate);
							retries = 0;
							if (device != null && device.getBluetoothGatt() != null) {
								device.getBluetoothGatt().discoverServices();
							}
						}
					}
					persist();
					broadcastUpdate(device, intentAction);
					// previouslyDisconnected is set only by autoconnect, so the "connected"
					// notification appears only for reconnects made after an unplanned drop.
					if (device.hasPreviouslyDisconnected()) {
						device.setPreviouslyDisconnected(false);
						if (device.isProximityin() && !btTurnedOffFlag) {
							final String nameStr = device.getName();
							new Thread() {
								@Override
								public void run() {
									BleProfiles bleprof = new BleProfiles(BluetoothLeService.this);
									bleprof.sendNotification(nameStr + " " + getResources().getString(R.string.connected));//$NON-NLS-1$
								}
							}.start();
						}
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// We caught a disconnect.
					intentAction = ACTION_GATT_DISCONNECTED;
					// When the state was already disconnected, the drop was reported earlier, so
					// neither an autoconnect nor a proximity-out alert follows.
					boolean alreadyDisconnected = false;
					if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
						// already reported, so let's not notify proximity out!
						alreadyDisconnected = true;
					}
					device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
					updateLocation(device);

					// Only unplanned drops reach the reconnect path; disconnect() and
					// removeDeviceFromMainList set the deliberate flag first.
					if (!device.hasDeliberatelyDisconnected()) {
						if (mBluetoothAdapter == null) {
							Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");//$NON-NLS-1$
						}
						synchronized (device) {
							// reconnect
							final BluetoothDevice btdevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
							if (btdevice == null) {
								Log.w(TAG, "Device not found.  Unable to reconnect.");//$NON-NLS-1$
								return;
							}
							// We want to re-connect to the GATT Server on the device.
							// This is specified by setting autoConnect to true
							BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
							if (bluetoothGatt != null) {
								delay(400);
								bluetoothGatt.disconnect();
								// The close task is posted before the autoconnect task below, so
								// the main looper runs it first and releases the old GATT client
								// while the device still holds it. In the other order, close would
								// release the new autoconnect client instead.
								Runnable task = new Runnable() {
									public void run() {
										delay(400);
										close(device);
									}
								};
								new Handler(Looper.getMainLooper()).post(task);
							}
							// if this is not the first disconnect, and we've already re-set state, then this is an old
							// disconnect we can ignore
							if (new Date().getTime() - device.getLastDisconnect() > 1000 && !btTurnedOffFlag && !alreadyDisconnected) {
								Log.i(TAG, device.getName() + " reconnecting with autoconnect...");
								Runnable task = new Runnable() {
									public void run() {
										delay(400);
										autoconnect(device, btdevice);
									}
								};
								new Handler(Looper.getMainLooper()).post(task);
							} else {
								broadcastUpdate(device, intentAction);
								return;
							}

						}
						final String nameStr = device.getName();
						// The out-of-range notification runs on a new thread and is skipped while
						// a BleProfiles alert is already showing.
						if (device.isProximityout() && !btTurnedOffFlag && !alreadyDisconnected) {
							new Thread() {
								@Override
								public void run() {
									if (BleProfiles.alert == null || !BleProfiles.alert.isShowing()) {
										BleProfiles bleprof = new BleProfiles(BluetoothLeService.this);
										if (!btTurnedOffFlag) {
											bleprof.sendNotification(nameStr + " " //$NON-NLS-1$
													+ getResources().getString(
															R.string.outofrangeoroff));
											// An email is queued only when sendEmail is on, Play
											// services are present and an account name is saved.
											if (sendEmail && BluetoothLeService.hasPlayServices) {
												SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
												String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
												if (accountName != null) {
													setGmailService(accountName);
													AsyncLoadTasks.run(BluetoothLeService.this, settings, device, BluetoothLeService.this);
												}

											}

										}
									}
								}
							}.start();
						}
					}
					// Reached for deliberate drops and for unplanned drops that started an
					// autoconnect.
					persist();
					broadcastUpdate(device, intentAction);
				}
			}
		}

		// Builds a new credential with the gmail.compose scope for the given account, then stores
		// the Gmail client through setService for AsyncLoadTasks.
		private void setGmailService(String accountName) {
			credential = GoogleAccountCredential.usingOAuth2(BluetoothLeService.this, SCOPE);
			credential.setSelectedAccountName(accountName);
			Gmail.Builder builder = new Gmail.Builder(httpTransport, jsonFactory, credential).setApplicationName("HTCFetch/1.4");
			setService(builder.build());

		}

		// autoConnect true lets the stack connect whenever the device comes back. The two flags
		// set here drive the reconnect notification and the 1000 ms filter in
		// onConnectionStateChange.
		private void autoconnect(final Device device, final BluetoothDevice btdevice) {
			BluetoothGatt bluetoothGatt = btdevice.connectGatt(BluetoothLeService.this, true, mGattCallback);
			device.setBluetoothGatt(bluetoothGatt);
			device.setPreviouslyDisconnected(true);
			device.setLastDisconnect(new Date().getTime());
		}

		// One counter shared by all devices, since this callback object is shared; each CONNECTED
		// callback resets it to 0.
		private int retries;

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Device device = fetchdevices_map.get(gatt.getDevice().getAddress());
			if (status == BluetoothGatt.GATT_SUCCESS && device != null) {
				// The RSSI goes out as an int in EXTRA_DATA under ACTION_RSSI.
				broadcastUpdate(device, ACTION_RSSI, rssi);
			} else {
				Log.i(TAG, "onReadRemoteRssi not success, status=" + status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Device device = fetchdevices_map.get(gatt.getDevice().getAddress());
			if (status == BluetoothGatt.GATT_SUCCESS && device != null) {
				// Under 8 services, discovery is repeated after 50 ms, up to 5 times. Example:
				// with retries at 0 through 4 it repeats; once it reaches 5, the next result
				// proceeds whatever the count.
				if (gatt.getServices().size() < 8 && retries < 5) {
					retries++;
					Log.w(TAG, "found only " + gatt.getServices().size() + " services, retrying discoverServices...");
					delay(50);
					gatt.discoverServices();
				} else {
					// Enabling the find-central notification starts the chain: descriptor write,
					// then the link-loss write, then the battery read.
					setFindPhone(device, true);
					broadcastUpdate(device, ACTION_GATT_SERVICES_DISCOVERED);
				}
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);//$NON-NLS-1$
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Device device = fetchdevices_map.get(gatt.getDevice().getAddress());
			if (status == BluetoothGatt.GATT_SUCCESS && device != null) {
				if (characteristic.getUuid().equals(BleCharacteristics.CHAR_BATTERY_LEVEL)) {
					// The first value byte is used as a signed Java byte. Example: a value of 75
					// gives "75%", sent as a String under ACTION_BATTERY.
					String batteryLevel = Integer.toString(characteristic.getValue()[0], 10) + '%';//$NON-NLS-1$
					broadcastUpdate(device, ACTION_BATTERY, batteryLevel);
				} else {
					broadcastUpdate(device, ACTION_DATA_AVAILABLE, characteristic);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The write status is not checked. A finished link-loss write is followed by a battery
			// read, the last step after service discovery.
			if (characteristic.getService().getUuid().equals(BleServices.SVC_LINK_LOSS)) {
				updateBattery(gatt.getDevice().getAddress());
			} else if (characteristic.getService().getUuid().equals(BleServices.SVC_IMMEDIATE_ALERT)) {
				characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications, including find-central ones, go through the characteristic broadcast
			// with its 31 s filter; the device may be null if the address is unknown.
			Device device = fetchdevices_map.get(gatt.getDevice().getAddress());
			broadcastUpdate(device, ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Every finished descriptor write leads to a link-loss write of 2 or 0, depending on
			// the proximity-out setting.
			Device device = fetchdevices_map.get(gatt.getDevice().getAddress());
			if (device != null) {
				byte value = 0;
				if (device.isProximityout()) {
					value = (byte) 2;
				}
				setLinkLoss(device, value);
			}
		}
	};

	public void updateBattery(String deviceAddress) {
		// The read is queued only when the battery service and its level characteristic exist; the
		// value arrives in onCharacteristicRead.
		Device device = fetchdevices_map.get(deviceAddress);
		if (device != null) {
			synchronized (device) {
				BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
				if (bluetoothGatt != null) {
					BluetoothGattService batteryService = bluetoothGatt.getService(BleServices.SVC_BATTERY_SERVICE);
					if (batteryService != null) {
						BluetoothGattCharacteristic characteristic = batteryService.getCharacteristic(BleCharacteristics.CHAR_BATTERY_LEVEL);
						if (characteristic != null) {
							readCharacteristic(device, characteristic);
						}
					}
				}
			}
		}
	}

	protected void setLinkLoss(Device device, byte value) {
		if (device != null) {
			synchronized (device) {
				BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
				if (bluetoothGatt != null) {
					BluetoothGattService linkLossService = bluetoothGatt.getService(BleServices.SVC_LINK_LOSS);
					// Without a link-loss service, the battery read is started directly, so the
					// chain after discovery still ends with a battery read.
					if (linkLossService == null) {
						updateBattery(device.getAddress());
					} else {
						BluetoothGattCharacteristic characteristic = linkLossService.getCharacteristic(BleCharacteristics.CHAR_ALERT_LEVEL);
						if (characteristic != null) {
							byte[] val = new byte[1];
							val[0] = value;
							characteristic.setValue(val);
							// The one-byte alert level is written without a response.
							characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							writeCharacteristic(device, characteristic);
						}
					}
				}
			}
		}
	}

	protected void setFindPhone(Device device, boolean on) {
		if (device != null) {
			synchronized (device) {
				BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
				if (bluetoothGatt != null) {
					boolean testmode = false;
					// Looks first for the find-central service. Failing that, it uses the
					// heart-rate service and its measurement characteristic. Failing both, it uses
					// a locally built service object that the device never reported, whose
					// characteristic has no descriptors.
					BluetoothGattService findCentralService = bluetoothGatt.getService(BleServices.SVC_FIND_CENTRAL);
					if (findCentralService == null) {
						findCentralService = bluetoothGatt.getService(BleServices.SVC_HEART_RATE);
						if (findCentralService == null) {
							// create a virtual service
							findCentralService = new BluetoothGattService(BleServices.SVC_FIND_CENTRAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
							findCentralService.addCharacteristic(new BluetoothGattCharacteristic(BleCharacteristics.CHAR_FIND_CENTRAL_CONFIG, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
						} else {
							testmode = true;
						}
					}
					BluetoothGattCharacteristic characteristic = findCentralService.getCharacteristic(BleCharacteristics.CHAR_FIND_CENTRAL_CONFIG);
					if (testmode) {
						characteristic = findCentralService.getCharacteristic(BleCharacteristics.CHAR_HEART_RATE_MEASUREMENT);
					}
					if (characteristic != null) {
						setCharacteristicNotification(device, characteristic, on);
					}
				}
			}
		}
	}

	/**
	 * Returns whether the read was queued; the value arrives in onReadRemoteRssi.
	 */
	public boolean readRemoteRssi(Device device) {
		boolean result = false;
		if (device != null) {
			synchronized (device) {
				BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
				if (bluetoothGatt != null) {
					result = bluetoothGatt.readRemoteRssi();
				}
			}
		}
		return result;
	}

	/**
	 * The only overload that accepts a null device; the address extra is then left out.
	 */
	private void broadcastUpdate(Device device, final String action) {
		final Intent intent = new Intent(action);
		if (device != null) {
			intent.putExtra(EXTRA_ADDRESS, device.getAddress());
		}

		sendBroadcast(intent);
	}

	/**
	 * The device must be non-null here, because its address is read without a check.
	 */
	private void broadcastUpdate(Device device, final String action, final String exdata) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, device.getAddress());
		intent.putExtra(EXTRA_DATA, exdata);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(Device device, final String action, final BluetoothGattCharacteristic characteristic) {
		// a find-central notification within 31 seconds of the last find is dropped and the timer reset
		if (BleCharacteristics.CHAR_FIND_CENTRAL_CONFIG.equals(characteristic.getUuid())) {
			// Example: lastFind set 10 s ago gives 10000 < 31000, so the event is dropped and
			// lastFind becomes 0; the next event then passes.
			if (((new Date().getTime()) - device.getLastFind()) < 31000) {
				// reset
				device.setLastFind(0L);
			} else {
				Intent intent = new Intent(action);
				// The context is set before each BleProfiles is created; processReadCharacteristic
				// turns the value into the EXTRA_DATA string.
				BleProfiles.setContext(this);
				BleProfiles bleprof = new BleProfiles(this);
				String exdata = bleprof.processReadCharacteristic(device, characteristic);
				intent.putExtra(EXTRA_ADDRESS, device.getAddress());
				intent.putExtra(EXTRA_DATA, exdata);
				sendBroadcast(intent);
			}
		} else {
			Intent intent = new Intent(action);
			BleProfiles.setContext(this);
			BleProfiles bleprof = new BleProfiles(this);
			String exdata = bleprof.processReadCharacteristic(device, characteristic);
			intent.putExtra(EXTRA_ADDRESS, device.getAddress());
			intent.putExtra(EXTRA_DATA, exdata);
			sendBroadcast(intent);
		}
	}

	/**
	 * Receivers must read this EXTRA_DATA with getIntExtra, unlike the String overloads.
	 */
	private void broadcastUpdate(Device device, final String action, int rssi) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, device.getAddress());
		intent.putExtra(EXTRA_DATA, rssi);
		sendBroadcast(intent);
	}

	/**
	 * Static and volatile, because worker threads, GATT callbacks and posted tasks all read it.
	 * Once set, it stops alerts, autoconnect, loading and persisting on disconnect.
	 */
	private static volatile boolean btTurnedOffFlag;

	private BluetoothServiceBroadcastReceiver mBluetoothIntentReceiver = new BluetoothServiceBroadcastReceiver();

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	public void setBluetoothAdapter(BluetoothAdapter mBluetoothAdapter) {
		this.mBluetoothAdapter = mBluetoothAdapter;
	}

	public void setBtTurnedOffFlag(boolean btTurnedOffFlag) {
		BluetoothLeService.btTurnedOffFlag = btTurnedOffFlag;
	}

	// persist storage
	private int mLimit = 5;

	/**
	 * Scratch array reused by persist; it is sized to mLimit and reallocated in onCreate when the
	 * limit changes.
	 */
	private String[] devices = new String[mLimit];

	/**
	 * Writes up to mLimit devices in the map's iteration order, then sets every remaining slot to
	 * null, which removes those keys. Example: 3 devices with mLimit 5 write DEVICE1 to DEVICE3
	 * and remove DEVICE4 and DEVICE5, so the slots stay contiguous for load. commit writes
	 * synchronously.
	 */
	public void persist() {
		List<Device> list = this.getDeviceList();

		SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		int k = 0;
		for (Device device : list) {
			if (k > mLimit - 1) {
				break;
			}
			devices[k] = device.toString();
			k++;
		}

		Editor edit = preferences.edit();

		for (int i = 0; i < k; i++)
			edit.putString("DEVICE" + (i + 1), devices[i]);//$NON-NLS-1$

		// clear the remaining slots
		if (k < mLimit)
			for (int i = k; i < mLimit; i++)
				edit.putString("DEVICE" + (i + 1), null);//$NON-NLS-1$

		edit.commit();
	}

	public void load() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
		// Stops at the first empty slot, so it relies on persist keeping slots contiguous; each
		// string is parsed back by the Device(String) constructor, and it replaces any entry with
		// the same address.
		for (int i = 0; i < mLimit; i++) {
			String devicestr = preferences.getString("DEVICE" + (i + 1), null);//$NON-NLS-1$
			if (devicestr == null) {
				break;
			}
			Device local_device = new Device(devicestr);
			addDeviceToMainList(local_device);
		}

		// filter and update
		List<Device> mainList = getDeviceList();

		if (mainList != null && mainList.size() > 0) {
			for (Device device : mainList) {
				// Only devices saved as connected, not deliberately disconnected, and only while
				// Bluetooth is on, are reconnected; saved disconnected devices are marked
				// deliberate, so a drop callback for them does not autoconnect.
				if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED && !(device.hasDeliberatelyDisconnected()) && !btTurnedOffFlag) {
					device.setPreviouslyDisconnected(false);
					device.setDeliberatelyDisconnected(false);
					// Clearing the saved client makes connect() take the connectGatt path instead
					// of checking an old client's state.
					device.setBluetoothGatt(null);// should be sure the connection is totally closed
					Log.i(TAG, "connecting " + device.getName() + " " + device.getAddress());
					connect(device.getAddress(), device.getName(), device.isBonded());
				} else {
					if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
						device.setDeliberatelyDisconnected(true);
					}
					Log.i(TAG, "not connecting " + device.getName() + " " + device.getAddress() + " " + device.getConnectionState());
				}
			}
		}
	}

	/**
	 * Sets up the {@link LocationClientCompat} if it is not set up already
	 */
	private void setUpLocationClientIfNeeded() {
		// Created once; the service is both its connection callback and its location listener, and
		// requests use balanced-power priority.
		if (mLocationClientCompat == null) {
			mLocationClientCompat = new LocationClientCompat(getApplicationContext(), this);
			mLocationClientCompat.setChangedLocationListener(this);
			mLocationClientCompat.connect();
			mLocationRequestCompat = LocationRequestCompat.create();
			mLocationRequestCompat.setPriority(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY);
		}
	}

	public Location getCurrentLocation() {
		Location currentLocation = null;
		// Returns null until the location client is connected or when it has no last best fix.
		if (mLocationClientCompat != null && mLocationClientCompat.isConnected()) {
			currentLocation = mLocationClientCompat.getLastBestLocation();
		}
		return currentLocation;
	}

	public void getVersion(String deviceAddress) {
		// fetch some device info
		Device device = fetchdevices_map.get(deviceAddress);
		if (device != null) {
			synchronized (device) {
				BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
				if (bluetoothGatt != null) {
					BluetoothGattService deviceinfoService = bluetoothGatt.getService(BleServices.SVC_DEVICE_INFORMATION);
					if (deviceinfoService != null) {
						BluetoothGattCharacteristic characteristic = deviceinfoService.getCharacteristic(BleCharacteristics.CHAR_SOFTWARE_REVISION_STRING);
						if (characteristic != null) {
							readCharacteristic(device, characteristic);
						}
					}
				}

			}
		}
	}

	/**
	 * Shared by setGmailService to build each Gmail client.
	 */
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();

	/**
	 * Running count of async tasks, kept up to date through the TaskCallback methods below.
	 */
	int numAsyncTasks;

	@Override
	public void addNumAsyncTasks() {
		numAsyncTasks++;
	}

	@Override
	public void subtractNumAsyncTasks() {
		numAsyncTasks--;
	}

	@Override
	public int getNumAsyncTasks() {
		return numAsyncTasks;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only lastDevice receives the fix, under its lock; broadcastDeviceLocation then copies it
		// into the map entry and sends ACTION_LOCATION.
		Log.i(TAG, "onLocationChanged: " + location.toString() + " device=" + lastDevice);
		if (lastDevice != null) {
			synchronized (lastDevice) {
				lastDevice.setLatitude(location.getLatitude());
				lastDevice.setLongitude(location.getLongitude());
				broadcastDeviceLocation(lastDevice);
			}
		}
	}

	/**
	 * The remaining listener and connection callbacks take no action; location is only read
	 * through onLocationChanged and getCurrentLocation.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// not implemented in this Service
	}

	@Override
	public void stopTaskProgress() {
		// not implemented in this Service
	}

	@Override
	public void startTaskProgress() {
		// not implemented in this Service
	}
}
