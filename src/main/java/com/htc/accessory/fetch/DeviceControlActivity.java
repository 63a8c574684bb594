/*
 * Shows one tag's connection state, battery, signal, software version and last location, and lets
 * the user connect or disconnect it, rename it, make it sound, toggle its three alert switches,
 * and open settings or help. onCreate takes the name and address from the intent, or from the demo
 * device, wires the views and binds BluetoothLeService. Only when the binding arrives is mDevice
 * looked up and the switches filled and wired. After that the screen follows mGattUpdateReceiver,
 * registered from onResume to onPause, and mRssiTask asks for a signal read every RSSI_INTERVAL
 * ms. The connect, rename and find handlers do nothing while the service or mDevice is null.
 */
package com.htc.accessory.fetch;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.htc.accessory.fetch.constants.BleCharacteristics;
import com.htc.accessory.fetch.constants.BleServices;
import com.htc.accessory.fetch.mock.TestContent;
import com.htc.accessory.fetch.utils.EasyTracker;

import java.util.Date;

/**
 * Control screen for one tag, opened from the list with DEVICE_NAME, DEVICE_ADDRESS and
 * DEVICE_BONDED. It connects the tag through BluetoothLeService and follows the service's
 * broadcasts for this address only.
 */
public class DeviceControlActivity extends Activity {

	/**
	 * Switched on by bluetoothNotAvailable() on phones without Bluetooth LE. The screen then shows
	 * mDemoDevice, which needs no radio.
	 */
	public static boolean demo = false;
	/**
	 * Static, so every instance shares it. In demo mode onCreate takes its name and address in
	 * place of the intent's, and onServiceConnected adds it to the service's list.
	 */
	public static Device mDemoDevice = TestContent.ITEMS.get(0);

	/**
	 * Read with a default of true, so the first visit shows the help overlay; onResume then stores
	 * false.
	 */
	public static final String PREFERENCE_KEY_FIRSTRUN_CONTROL = "FIRSTRUNCONTROL";

	/**
	 * Milliseconds between signal reads: each run of mRssiTask reads once and posts itself again
	 * after this delay.
	 */
	private static final int RSSI_INTERVAL = 5000;

	private String mDeviceName;
	private String mDeviceAddress;
	private boolean mBonded;
	/**
	 * The service's list entry for mDeviceAddress, set in onServiceConnected. It stays null when
	 * the address is not in that list, and then the screen never fills in.
	 */
	private Device mDevice;
	private BluetoothLeService mBluetoothLeService;
	private SettingsDialog mSettingsDialog;

	private TextView mNameView;
	private TextView mStateView;
	private BatteryImageView mBatteryView;
	private TextView mBatteryText;
	private TextView mSignalView;
	private TextView mSoftwareView;
	private CompoundButton mFindPhoneSwitch;
	private CompoundButton mProximityOutSwitch;
	private CompoundButton mProximityInSwitch;
	private EditText mNameEdit;
	private Button mConnectButton;
	private TouchableWrapper mLocationWrapper;
	private TextView mLocationText;

	private final Handler mRssiHandler = new Handler();
	/**
	 * Each run asks the service for one signal read and reposts itself, so once started the loop
	 * repeats until onPause removes it. The answer comes back as an ACTION_RSSI broadcast, which
	 * the receiver shows.
	 */
	private final Runnable mRssiTask = new Runnable() {
		@Override
		public void run() {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.readRemoteRssi(mDevice);
			}
			// The repost is unconditional, so the loop goes on while unbound; only removeCallbacks
			// stops it.
			mRssiHandler.postDelayed(this, RSSI_INTERVAL);
		}
	};

	/**
	 * onCreate reads the flag, so it takes effect for screens created after this call.
	 */
	public static void bluetoothNotAvailable() {
		demo = true;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast holds only for an in-process binding to BluetoothLeService's LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// connect() needs the demo device in the service's list.
			if (demo) {
				mBluetoothLeService.addDeviceToMainList(mDemoDevice);
			}
			mBluetoothLeService.connect(mDeviceAddress, mDeviceName, mBonded);
			// The lookup comes after connect(), by address in the service's static list. A null
			// result leaves the switches unwired and the state, battery and location unset.
			mDevice = BluetoothLeService.getDeviceFromMainList(mDeviceAddress);
			if (mDevice != null) {
				mFindPhoneSwitch.setChecked(mDevice.isFindPhone());
				mProximityOutSwitch.setChecked(mDevice.isProximityout());
				mProximityInSwitch.setChecked(mDevice.isProximityin());
				// The listener is attached only after setChecked, so filling the switches from the
				// stored values neither writes them back to the service nor sends analytics
				// events.
				mFindPhoneSwitch.setOnCheckedChangeListener(mSwitchListener);
				mProximityOutSwitch.setOnCheckedChangeListener(mSwitchListener);
				mProximityInSwitch.setOnCheckedChangeListener(mSwitchListener);
				updateState();
				updateLocation();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * The final else takes any other button as the proximity-in switch, so only the three switches
	 * may get this listener. Each change goes to the service by address and is then saved by
	 * persist(). The listener is attached only in onServiceConnected, after the service is set.
	 */
	private final OnCheckedChangeListener mSwitchListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == mFindPhoneSwitch) {
				mBluetoothLeService.setFindPhoneFromAddress(mDeviceAddress, isChecked);
				track("switch_findphone");
			} else if (buttonView == mProximityOutSwitch) {
				mBluetoothLeService.setProximityOutFromAddress(mDeviceAddress, isChecked);
				track("switch_proximityout");
			} else {
				mBluetoothLeService.setProximityInFromAddress(mDeviceAddress, isChecked);
				track("switch_proximityin");
			}
			mBluetoothLeService.persist();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_control);

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra("DEVICE_NAME");
		mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
		// Missing extra gives false. Demo mode below replaces the name and address but keeps this
		// flag.
		mBonded = intent.getBooleanExtra("DEVICE_BONDED", false);
		if (demo) {
			mDeviceName = mDemoDevice.getName();
			mDeviceAddress = mDemoDevice.getAddress();
		}

		mNameView = (TextView) findViewById(R.id.device_name);
		mStateView = (TextView) findViewById(R.id.connection_state);
		mBatteryView = (BatteryImageView) findViewById(R.id.battery_image);
		mBatteryText = (TextView) findViewById(R.id.battery_level);
		mSignalView = (TextView) findViewById(R.id.signal_strength);
		mSoftwareView = (TextView) findViewById(R.id.software_version);
		mFindPhoneSwitch = (CompoundButton) findViewById(R.id.switch_findphone);
		mProximityOutSwitch = (CompoundButton) findViewById(R.id.switch_proximityout);
		mProximityInSwitch = (CompoundButton) findViewById(R.id.switch_proximityin);
		mNameEdit = (EditText) findViewById(R.id.edit_name);
		mConnectButton = (Button) findViewById(R.id.connect);
		mNameView.setText(mDeviceName);

		// The location area is a TouchableWrapper holding a plain TextView, placed in the location
		// FrameLayout. The wrapper also carries the name now and the coordinates later, from
		// updateLocation.
		mLocationText = new TextView(this);
		mLocationWrapper = new TouchableWrapper(this);
		mLocationWrapper.setDeviceName(mDeviceName);
		mLocationWrapper.addView(mLocationText);
		((FrameLayout) findViewById(R.id.location)).addView(mLocationWrapper);

		mConnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks before the binding and the device lookup are ignored.
				if (mBluetoothLeService == null || mDevice == null) {
					return;
				}
				// Connected means disconnect; any other state, connecting included, means connect
				// again with the device's stored name and bond flag. updateState then shows the
				// state at once, and later broadcasts refresh it.
				if (mDevice.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
					mBluetoothLeService.disconnect(mDevice);
					track("disconnect");
				} else {
					mBluetoothLeService.connect(mDeviceAddress, mDevice.getName(), mDevice.isBonded());
					track("connect");
				}
				updateState();
			}
		});

		findViewById(R.id.rename).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed, so an entry of only spaces becomes empty and rename ignores
				// it.
				rename(mNameEdit.getText().toString().trim());
			}
		});

		findViewById(R.id.find).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findTag();
			}
		});

		findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new dialog on each click, kept in mSettingsDialog so onActivityResult reaches
				// the latest one. It gets the service as it stands, which is null before the
				// binding arrives.
				mSettingsDialog = new SettingsDialog(DeviceControlActivity.this, android.R.style.Theme_DeviceDefault_Dialog, mBluetoothLeService);
				mSettingsDialog.setTitle(R.string.app_name);
				mSettingsDialog.show();
				track("settings");
			}
		});

		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new HelpOverlay2(DeviceControlActivity.this, R.style.Theme_TransparentDialog).show();
				track("help");
			}
		});

		// Bound last, once every view exists, because onServiceConnected sets the switches and the
		// other views. BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the screen is in front; broadcasts sent while it is paused are not
		// seen.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Back in front: the signal reads go on.
		if (mDevice != null) {
			// On the first resume the binding has normally not arrived, so mDevice is null and the
			// loop starts instead on ACTION_GATT_SERVICES_DISCOVERED.
			mRssiHandler.postDelayed(mRssiTask, RSSI_INTERVAL);
		}

		// HelpOverlay2 on the first visit, and on every visit while SHOWOVERLAYS is set.
		SharedPreferences preferences = getSharedPreferences(SettingsDialog.PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_KEY_FIRSTRUN_CONTROL, true) || preferences.getBoolean(SettingsDialog.PREFERENCE_KEY_SHOWOVERLAYS, false)) {
			// The flag is cleared before the overlay shows, so the first-run case happens once;
			// the SHOWOVERLAYS setting still brings it back each visit.
			preferences.edit().putBoolean(PREFERENCE_KEY_FIRSTRUN_CONTROL, false).commit();
			new HelpOverlay2(this, R.style.Theme_TransparentDialog).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes both steps of onResume, so the loop and the receiver are never left running
		// behind the screen.
		mRssiHandler.removeCallbacks(mRssiTask);
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate; the field is cleared so no later code uses the
		// service through it.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	/**
	 * The account picker opened by SettingsDialog answers here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null until the settings button has been pressed once.
		if (mSettingsDialog != null) {
			mSettingsDialog.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * setAlias runs first, while the device still has its old name; an empty name changes nothing.
	 */
	private void rename(String newName) {
		// Needs the binding, the device and a non-empty name; otherwise nothing changes.
		if (mBluetoothLeService == null || mDevice == null || newName.length() == 0) {
			return;
		}
		mDevice.setAlias(newName);
		mBluetoothLeService.updateName(mDeviceAddress, newName);
		if (mDevice.getBTDevice() != null) {
			// Skipped when the Device carries no BluetoothDevice.
			BluetoothServiceBroadcastReceiver.sendRenameBroadcast(this, mDevice.getBTDevice());
		}
		// Saved after the alias and name are set, so the stored entry has the new name.
		mBluetoothLeService.persist();
		// The field, the title and the location wrapper all take the new name, so the screen
		// matches what was saved.
		mDeviceName = newName;
		mNameView.setText(newName);
		mLocationWrapper.setDeviceName(newName);
		track("rename");
	}

	/**
	 * Makes the tag sound: alert level 2 on its Immediate Alert service. lastFind is stamped first,
	 * so the tag's own notification within 31 s is not taken for a find-phone press.
	 */
	private void findTag() {
		if (mBluetoothLeService == null || mDevice == null) {
			return;
		}
		BluetoothGatt gatt = mDevice.getBluetoothGatt();
		// No GATT client, no Immediate Alert service or no alert-level characteristic means
		// nothing is written.
		BluetoothGattService alertService = gatt == null ? null : gatt.getService(BleServices.SVC_IMMEDIATE_ALERT);
		if (alertService != null) {
			BluetoothGattCharacteristic characteristic = alertService.getCharacteristic(BleCharacteristics.CHAR_ALERT_LEVEL);
			if (characteristic != null) {
				characteristic.setValue(new byte[] { 2 });
				// The time is stamped only when a write really goes out.
				mDevice.setLastFind(new Date().getTime());
				mBluetoothLeService.writeCharacteristic(mDevice, characteristic);
			}
		}
		// Tracked even when nothing was written.
		track("find");
	}

	private void updateState() {
		// Any state but STATE_CONNECTED, connecting included, shows as disconnected.
		boolean connected = mDevice.getConnectionState() == BluetoothProfile.STATE_CONNECTED;
		mStateView.setText(connected ? R.string.state_connected : R.string.state_disconnected);
		mConnectButton.setText(connected ? R.string.disconnect : R.string.connect);
		if (connected) {
			// The battery is shown only when connected, from the level the Device keeps, so after
			// a disconnect the last figure stays on screen.
			showBattery(mDevice.getBattery());
		}
	}

	private void showBattery(int level) {
		mBatteryView.setLevel(level);
		// A level of 75 shows as "75%".
		mBatteryText.setText(level + "%");
	}

	private void updateLocation() {
		mLocationWrapper.setLat(mDevice.getLatitude());
		mLocationWrapper.setLng(mDevice.getLongitude());
		// The location string takes latitude then longitude as its format arguments.
		mLocationText.setText(getString(R.string.location, mDevice.getLatitude(), mDevice.getLongitude()));
	}

	private void track(String label) {
		// Every event shares category "ui_action" and action "control"; only the label tells them
		// apart.
		EasyTracker.getInstance(this).send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("control").setLabel(label).build());
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Drops broadcasts until mDevice is known, and those for any other address; a missing
			// address extra fails the equals test too.
			if (mDevice == null || !mDeviceAddress.equals(intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS))) {
				return;
			}
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action) || BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				updateState();
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Once services are found the version is requested and the signal loop restarts.
				// removeCallbacks comes first, so a loop already posted from onResume is not
				// doubled; run() reads at once and posts the next read.
				mBluetoothLeService.getVersion(mDeviceAddress);
				mRssiHandler.removeCallbacks(mRssiTask);
				mRssiTask.run();
			} else if (BluetoothLeService.ACTION_BATTERY.equals(action)) {
				// The service sends the level as "75%".
				int level = Integer.parseInt(intent.getStringExtra(BluetoothLeService.EXTRA_DATA).replace("%", ""));
				// A broadcast of "75%" becomes 75, kept on the Device so updateState can show it
				// again later.
				mDevice.setBattery(level);
				showBattery(level);
			} else if (BluetoothLeService.ACTION_RSSI.equals(action)) {
				// A missing extra reads as 0.
				int rssi = intent.getIntExtra(BluetoothLeService.EXTRA_DATA, 0);
				mDevice.setStrength(rssi);
				mSignalView.setText(getString(R.string.signal, rssi));
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				// A missing or empty string is ignored, so the view keeps its last text.
				if (data != null && data.length() > 0) {
					mDevice.setSoftware(data);
					mSoftwareView.setText(getString(R.string.software, data));
				}
			} else if (BluetoothLeService.ACTION_LOCATION.equals(action)) {
				// The broadcast carries no coordinates here; updateLocation reads them from
				// mDevice.
				updateLocation();
			}
		}
	};

	/**
	 * Holds the seven actions the receiver handles; an action added to the receiver must be added
	 * here as well, or it never arrives.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_BATTERY);
		intentFilter.addAction(BluetoothLeService.ACTION_RSSI);
		intentFilter.addAction(BluetoothLeService.ACTION_LOCATION);
		return intentFilter;
	}
}
