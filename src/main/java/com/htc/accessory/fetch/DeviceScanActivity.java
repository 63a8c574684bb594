/*
 * Shows a list of Bluetooth LE devices, merging the device list kept by BluetoothLeService, the
 * adapter's bonded devices and live LE scan results into one LeDeviceListAdapter, and lets the
 * user open, pair or swipe away a device. init starts and binds the service, and once it connects
 * updateFromMainListAndScan rebuilds the list; onStart, resume, the refresh task and the scan menu
 * items call it again. A click stops any scan, bonds the device on a worker thread if needed, then
 * starts DeviceControlActivity with name, address and bond flag. GATT broadcasts update each row's
 * connection state. While the stored first-run flag is set, onCreate skips init and onResume skips
 * resume.
 */
package com.htc.accessory.fetch;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.htc.accessory.fetch.utils.BTUtils;
import com.htc.accessory.fetch.utils.BootReceiver;
import com.htc.accessory.fetch.utils.BuildUtils;
import com.htc.accessory.fetch.utils.EasyTracker;
import com.htc.accessory.fetch.utils.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends ListActivity {
	/**
	 * Holds the rows shown; created in init, so it is null until init runs, which onStart checks
	 * before refreshing.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * The service's device list as returned by getDeviceList at the last refresh; the adapter's
	 * remove uses it to decide whether the service must forget a device too.
	 */
	private List<Device> mMainList;
	/**
	 * Read from the first-run preference in onCreate; while true, onCreate and onResume skip
	 * setup. It gates one round of bond removal and is cleared at the end of every
	 * updateFromMainListAndScan call.
	 */
	private boolean veryFirstRun;
	/**
	 * Set in updateFromMainListAndScan to true when the API level is above 19 and
	 * BuildUtils.isHTCWorkaround() is false; it then forces bond removal for listed bonded devices
	 * and skips in-app pairing on click.
	 */
	private boolean isNonHtcL;
	/**
	 * True from startLeScan until a stop; onCreateOptionsMenu uses it to show the stop item and
	 * progress view instead of the scan item.
	 */
	private boolean mScanning;
	private Handler mHandler;
	/**
	 * Set true by the refresh menu item and false by the scan item; when true, scan results and
	 * named bonded devices are listed whatever their name and rows show the address.
	 */
	private boolean scanAll;
	public static final String PREFERENCE_FILE_NAME = "HTCFETCHPREFS";
	public static final String PREFERENCE_KEY_FIRSTRUN_LIST = "FIRSTRUNLIST";
	public static final String PREFERENCE_KEY_STARTONBOOT = "STARTONBOOT";
	public static final String PREFERENCE_KEY_SHOWOVERLAYS = "SHOWOVERLAYS";
	private SharedPreferences preferences;
	private boolean startOnReboot;
	private boolean alwaysShowOverlays;
	private boolean firstRun;
	private BleProfiles bleprof;

	/**
	 * Scan duration in milliseconds, 10 s.
	 */
	private static final long SCAN_PERIOD = 10000;

	private static String TAG = "HTCFetch List";
	/**
	 * Request code checked in onActivityResult; a cancelled result for it finishes the activity.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Runs after bindService in init. When initialize fails, the service's saved list is loaded
	 * and, if still empty, the demo device is added so the list is not blank; in every case the
	 * list is then rebuilt without scanning.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				mBluetoothLeService.load();
				if (mBluetoothLeService.getDeviceList().size() == 0) {
					mBluetoothLeService.addDeviceToMainList(DeviceControlActivity.mDemoDevice);
				}
			}
			updateFromMainListAndScan(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Backing list for the ListView, kept in insertion order; duplicates are screened with
	 * contains, so Device.equals decides what counts as the same device.
	 */
	private class LeDeviceListAdapter extends BaseAdapter {
		private ArrayList<Device> devices;
		private LayoutInflater mInflator;

		public LeDeviceListAdapter() {
			super();
			devices = new ArrayList<Device>();
			mInflator = DeviceScanActivity.this.getLayoutInflater();
		}

		/**
		 * A row that is also in the service's main list is removed from the service too, which
		 * needs mBluetoothLeService to be bound; rows found only by scan or bonding are dropped
		 * just locally.
		 */
		public void remove(Object item) {
			if (mMainList.contains(item)) {
				Device device = (Device) item;
				mBluetoothLeService.removeDeviceFromMainList(device);
			}
			devices.remove(item);
		}

		/**
		 * Adds a scanned or bonded device. A device named exactly "HTC Fetch" is renamed when
		 * other fetch rows already exist: with one row named "HTC Fetch",
		 * getNextFetchInstanceNumber returns 1 and the newcomer becomes "HTC Fetch 2". The rename
		 * changes the Device object itself before it is stored.
		 */
		public void addDevice(Device device) {
			if (!devices.contains(device)) {
				if (device.getName() != null && device.getName().equals("HTC Fetch")) {
					int fetchnum = getNextFetchInstanceNumber(devices);
					if (fetchnum > 0) {
						device.setName("HTC Fetch " + (fetchnum + 1));
					}
				}
				devices.add(device);
			}
		}

		/**
		 * Main-list devices keep their stored names; only duplicates are skipped.
		 */
		public void addDeviceFromMainList(Device device) {
			if (!devices.contains(device)) {
				devices.add(device);
			}
		}

		public Device getDevice(int position) {
			return devices.get(position);
		}

		public void clear() {
			devices.clear();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int i) {
			return devices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, so ids shift when rows are removed.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				// Inflated only when no recycled view is given; the ViewHolder stored as the tag
				// saves the findViewById lookups on later binds.
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				viewHolder.connectionView = (ImageView) view.findViewById(R.id.statecircle);
				viewHolder.layout = view.findViewById(R.id.layout);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			Device device = devices.get(i);

			final String deviceName = device.getName();
			if (deviceName != null && deviceName.length() > 0) {
				viewHolder.deviceName.setText(deviceName);
			} else {
				viewHolder.deviceName.setText(R.string.unknown_device);
			}

			// Hidden by default and shown again only below, so a recycled row never keeps another
			// device's address.
			viewHolder.deviceAddress.setVisibility(View.GONE);

			// The address appears only in scan-all mode and only for devices with a non-empty
			// name.
			if (scanAll) {
				final String deviceAddress = device.getAddress();

				if (deviceName != null && deviceName.length() > 0) {
					viewHolder.deviceAddress.setText(deviceAddress);
					viewHolder.deviceAddress.setVisibility(View.VISIBLE);
				}
			}

			// Rows with a connect date get a green circle when connected and red otherwise, both
			// on border1; rows without one use border.
			if (device.getConnectDate().length() > 0) {
				if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
					viewHolder.connectionView.setBackgroundResource(R.drawable.greencircle);
					viewHolder.layout.setBackground(getResources().getDrawable(R.drawable.border1));
				} else {
					viewHolder.connectionView.setBackgroundResource(R.drawable.redcircle);
					viewHolder.layout.setBackground(getResources().getDrawable(R.drawable.border1));
				}
			} else {
				// Device that has never been connected: no circle, even in a recycled row
				viewHolder.connectionView.setBackgroundResource(0);
				viewHolder.layout.setBackground(getResources().getDrawable(R.drawable.border));
			}

			return view;
		}

		public ArrayList<Device> getDevices() {
			return devices;
		}
	}

	/**
	 * Rebuilds the list from scratch: clears rows, adds every device in the service's main list,
	 * then adds bonded adapter devices that pass the name filter and are not already present, and
	 * optionally starts a scan. When the service is not bound it only clears veryFirstRun.
	 */
	private void updateFromMainListAndScan(final boolean scan) {
		if (mBluetoothLeService != null) {
			mLeDeviceListAdapter.clear();
			mLeDeviceListAdapter.notifyDataSetChanged();
			mMainList = mBluetoothLeService.getDeviceList();
			if (mMainList != null && mMainList.size() > 0) {
				// runOnUiThread runs the block at once when the caller is already on the UI
				// thread, so main-list rows are in place before the bonded-device pass below
				// checks contains.
				runOnUiThread(new Runnable() {

					public void run() {
						for (Device device : mMainList) {
							mLeDeviceListAdapter.addDeviceFromMainList(device);
							mLeDeviceListAdapter.notifyDataSetChanged();
						}
						// The scan starts only after the main-list rows are added.
						if (scan) {
							scanLeDevice(true);
						}
					}
				});
			} else {
				if (scan) {
					runOnUiThread(new Runnable() {

						public void run() {
							scanLeDevice(true);
						}
					});
				}
			}
			// Recomputed on each call; for example API 21 without the HTC workaround gives true,
			// and API 19 gives false.
			isNonHtcL = false;
			if(Build.VERSION.SDK_INT > 19) {
				isNonHtcL = true;
				if (BuildUtils.isHTCWorkaround()) {
					isNonHtcL = false;
				}
			}
			if (mBluetoothAdapter != null) {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice btdevice : pairedDevices) {
						String name = btdevice.getName();
						// A bonded device is listed if its name contains "HTC Fetch", or if it has
						// any name in scan-all mode; bonded devices without a name are never
						// listed here.
						if (name != null && (name.contains("HTC Fetch") || scanAll) && !mLeDeviceListAdapter.getDevices().contains(new Device(btdevice, true))) {
							// On the very first run, or on non-HTC devices above API 19, remove existing bonds
							if ((veryFirstRun && !BuildUtils.isHTCWorkaround()) || isNonHtcL) {
								try {
									// Failures are logged and ignored, and the device is still
									// added to the list below.
									boolean result = BTUtils.removeBond(btdevice);
									Log.i(TAG, name + ": REMOVE bond = " + result);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mLeDeviceListAdapter.addDevice(new Device(btdevice, true));
							mLeDeviceListAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		// Cleared even when the service was not bound, so the first-run bond removal can happen in
		// at most one call.
		veryFirstRun = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MODE_PRIVATE preferences, shared with resume, which writes the first-run flag back.
		preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
		veryFirstRun = preferences.getBoolean(PREFERENCE_KEY_FIRSTRUN_LIST, true);

		setContentView(R.layout.scan_list);
		// On the first run the adapter, service binding and swipe listener are not set up here,
		// and onResume also skips resume while the flag is set.
		if (veryFirstRun) {
			// Run the terms and conditions disclaimer
			TermsDialog termsd = new TermsDialog(this, android.R.style.Theme_DeviceDefault_Dialog);
			termsd.show();
		} else {
			init();
		}
	}

	/**
	 * Starts the service, binds it, then builds the adapter and swipe listener; the binding
	 * callback is delivered later on the main thread, after mLeDeviceListAdapter has been set.
	 */
	public void init() {
		mHandler = new Handler();

		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && !DeviceControlActivity.demo) {
			// When LE is missing and demo mode is off,
			// DeviceControlActivity.bluetoothNotAvailable() is called, but init carries on.
			DeviceControlActivity.bluetoothNotAvailable();
		}
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		startService(gattServiceIntent);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Initializes list view adapter.
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		setListAdapter(mLeDeviceListAdapter);

		ListView listView = getListView();

		SwipeDismissListViewTouchListener touchListener = 
				new SwipeDismissListViewTouchListener(
						listView,
						new SwipeDismissListViewTouchListener.DismissCallbacks() {
							@Override
							public boolean canDismiss(int position) {
								return true;
							}

							@Override
							public void onDismiss(ListView listView, int[] reverseSortedPositions) {
								// For each dismissed position the bond is removed if the row has a
								// BluetoothDevice, then the row is dropped from the adapter and,
								// when listed there, from the service's main list. An out-of-range
								// position ends the loop early; the list is still redrawn and a
								// dismiss event sent.
								try {
									// Positions come highest first, so each removal leaves the
									// positions still to be handled unchanged.
									for (int position : reverseSortedPositions) {
										Device device = (Device) mLeDeviceListAdapter.getItem(position);
										try {
											BluetoothDevice btdevice = device.getBTDevice();
											if (btdevice != null) {
												boolean result = BTUtils.removeBond(btdevice);
												Log.i(TAG, device.getName() + ": remove bond = " + result);
											} else {
												Log.i(TAG, device.getName() + ": unable to unpair");
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										mLeDeviceListAdapter.remove(device);
									}
								} catch (IndexOutOfBoundsException iobe) {
									iobe.printStackTrace();
								}
								mLeDeviceListAdapter.notifyDataSetChanged();
								final EasyTracker easyTracker = EasyTracker.getInstance(DeviceScanActivity.this);
						        easyTracker.send(new HitBuilders.EventBuilder()
						            .setCategory("ui_action")          // Event category
						            .setAction("listitem_dismiss")     // Event action
						            .setLabel("removed_device")        // Event label
						            .build()
			                );
							}
						}, this);
		listView.setOnTouchListener(touchListener);
		// Setting this scroll listener is required to ensure that during
		// ListView scrolling,
		// we don't look for swipes.
		listView.setOnScrollListener(touchListener.makeScrollListener());
	}

	/**
	 * Enables or disables BootReceiver without killing the app, and returns the value passed so
	 * the caller can store it.
	 */
	private boolean setStartOnReboot(boolean isOn) {
		int enabledSetting = isOn ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName componentName = new ComponentName(this, BootReceiver.class);
		getPackageManager().setComponentEnabledSetting(componentName, enabledSetting, PackageManager.DONT_KILL_APP);
		return isOn;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Rebuilt after each invalidateOptionsMenu, which scanLeDevice calls on every start and
		// stop.
		if (!mScanning) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final EasyTracker easyTracker = EasyTracker.getInstance(DeviceScanActivity.this);
		// Every handled item sends a ui_action event labelled with the item; any id, handled or
		// not, returns true.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			showSettings();
	        easyTracker.send(new HitBuilders.EventBuilder()
	            .setCategory("ui_action")               // Event category
	            .setAction("optionsitem_selected")      // Event action
	            .setLabel("menu_settings")              // Event label
	            .build()
            );
			break;
		case R.id.menu_refresh:
			// Refresh lists every LE device, while scan below lists only names containing "HTC
			// Fetch"; both rebuild the list before scanning.
			scanAll = true;
			updateFromMainListAndScan(true);
	        easyTracker.send(new HitBuilders.EventBuilder()
	            .setCategory("ui_action")               // Event category
	            .setAction("optionsitem_selected")      // Event action
	            .setLabel("menu_refreshs")              // Event label
	            .build()
            );
			break;
		case R.id.menu_scan:
			scanAll = false;
			updateFromMainListAndScan(true);
	        easyTracker.send(new HitBuilders.EventBuilder()
	            .setCategory("ui_action")               // Event category
	            .setAction("optionsitem_selected")      // Event action
	            .setLabel("menu_scan")                  // Event label
	            .build()
            );
			break;
		case R.id.menu_stop:
			scanLeDevice(false);
	        easyTracker.send(new HitBuilders.EventBuilder()
	            .setCategory("ui_action")               // Event category
	            .setAction("optionsitem_selected")      // Event action
	            .setLabel("menu_stop")                  // Event label
	            .build()
            );
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resume needs the adapter created by init, so it is skipped on the first run like init.
		if (!veryFirstRun) {
			resume();
		}
	}

	public void resume() {
		// Registered here and unregistered in onPause, so row state updates stop while the
		// activity is paused.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled, turn it on and show a progress alert.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() turns Bluetooth on without a prompt; the alert shown here is dismissed by the
		// receiver when STATE_ON arrives, or by onStart or onStop.
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
				bleprof = new BleProfiles(this);
				bleprof.showAlert(getResources().getString(R.string.enabling_bluetooth), false, false);
				mLeDeviceListAdapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		}

		preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
		firstRun = preferences.getBoolean(PREFERENCE_KEY_FIRSTRUN_LIST, true);
		alwaysShowOverlays = preferences.getBoolean(PREFERENCE_KEY_SHOWOVERLAYS, false);

		// The help overlay shows on the first resume and, when the overlays preference is set, on
		// every resume; the first-run flag is written false before it shows.
		if (firstRun || alwaysShowOverlays) {
			// Set a preference that the first run is done
			firstRun = false;
			SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean(PREFERENCE_KEY_FIRSTRUN_LIST, firstRun);
			edit.commit();

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.help1, (ViewGroup) findViewById(R.id.help1));

			// Display help
			HelpOverlay1 help1 = new HelpOverlay1(this, R.style.Theme_TransparentDialog);
			help1.show();
		}

		// Defaults to true, so BootReceiver is enabled unless the preference says otherwise; the
		// component state is reapplied on each resume.
		startOnReboot = preferences.getBoolean(PREFERENCE_KEY_STARTONBOOT, true);
		startOnReboot = setStartOnReboot(startOnReboot);

		// Rebuilt without scanning; scans start only from the scan and refresh menu items.
		updateFromMainListAndScan(false);
		if (getListView() != null) {
			getListView().invalidateViews();
		}
	}

	@Override
	public void onStart() {
		// An alert left from before the activity stopped is dropped before the list is refreshed.
		if (bleprof != null) {
			bleprof.dismiss();
			bleprof = null;
		}
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);

		// The adapter is null until init runs, for example while the first-run terms dialog is up.
		if (mLeDeviceListAdapter != null) {
			updateFromMainListAndScan(false);
		}
		if (getListView() != null) {
			getListView().invalidateViews();
			
		}
		// Schedules one extra refresh 2 s later; mHandlerTask does not post itself again.
		startRefreshTask();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (bleprof != null) {
			bleprof.dismiss();
			bleprof = null;
		}
		EasyTracker.getInstance(this).activityStop(this);
		// Removes that refresh if it has not run yet.
		stopRefreshTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unbindService throws IllegalArgumentException when init never bound the service;
			// that case is only logged.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException iae) {
			Log.w(TAG, iae.getMessage());
		}
		mBluetoothLeService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here keeps the scan callback from adding rows while paused.
		scanLeDevice(false);
		try {
			// unregisterReceiver throws IllegalArgumentException when resume never registered the
			// receiver, as on the first run; that is only logged.
			unregisterReceiver(mGattUpdateReceiver);
		} catch (IllegalArgumentException iae) {
			Log.w(TAG, iae.getMessage());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Device device = mLeDeviceListAdapter.getDevice(position);
		if (device != null) {
			// Since this runs on the UI thread, runOnUiThread stops the scan at once, and the
			// thread then waits 250 ms before going on.
			if (mScanning) {
				mScanning = false;
				runOnUiThread(new Runnable() {
					public void run() {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						invalidateOptionsMenu();
					}
				});
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			final EasyTracker easyTracker = EasyTracker.getInstance(DeviceScanActivity.this);
			easyTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action").setAction("listitem_click").setLabel(device.getName()).build());
			// In demo mode the demo device is opened whatever row was clicked.
			if (DeviceControlActivity.demo) {
				goToConnectDeviceScreen(DeviceControlActivity.mDemoDevice);
			} else {
				// The bond state is read from a BluetoothDevice fetched by the row's address, not
				// from the row itself.
				final BluetoothDevice btdevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
				if (btdevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					goToConnectDeviceScreen(device);
				} else {
					// The pairing alert and in-app bonding are used only when neither scan-all
					// mode nor isNonHtcL is set; otherwise the worker thread opens the device
					// screen straight away.
					if (!(scanAll || isNonHtcL)) {
						bleprof = new BleProfiles(this);
						bleprof.showAlert(getResources().getString(R.string.pairing) + " " + device.getName(), false,
								false);
						if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
							device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
						}
					}
					mLeDeviceListAdapter.notifyDataSetChanged();
					new Thread() {
						public void run() {
							if (scanAll || isNonHtcL) {
								goToConnectDeviceScreen(device);
								return;
							} else {
								try {
									boolean result = BTUtils.createBond(btdevice);
									Log.i(TAG, device.getName() + ": create bond = " + result);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Polls every 500 ms; the break is reached at the 62nd check, so
								// after 61 sleeps, about 30.5 s, the loop gives up.
								int count = 0;
								while (btdevice.getBondState() != BluetoothDevice.BOND_BONDED) {
									if (count++ > 60)
										break;
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// If bonding did not complete, let the user
								// try manually
								int bondState = btdevice.getBondState();
								// A bond still missing or in progress ends the attempt here with
								// the alert dismissed and no screen opened; only BOND_BONDED
								// reaches goToConnectDeviceScreen, with the bonded flag set.
								if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDING) {
									if (bleprof != null) {
										bleprof.dismiss();
										bleprof = null;
									}
									return;
								} else {
									device.setBonded(true);
								}
								goToConnectDeviceScreen(device);
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * The extras DEVICE_NAME, DEVICE_ADDRESS and DEVICE_BONDED carry the chosen device to
	 * DeviceControlActivity; any pairing or enabling alert is dismissed afterwards.
	 */
	private void goToConnectDeviceScreen(Device device) {
		final Intent intent = new Intent(DeviceScanActivity.this, DeviceControlActivity.class);
		intent.putExtra("DEVICE_NAME", device.getName());
		intent.putExtra("DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("DEVICE_BONDED", device.isBonded());
		startActivity(intent);
		if (bleprof != null) {
			bleprof.dismiss();
			bleprof = null;
		}
	}

	private void scanLeDevice(final boolean enable) {
		// A start request while a scan is already running, or without an adapter, falls into the
		// else branch and stops the scan. Each started scan is stopped after SCAN_PERIOD (10 s) by
		// the posted runnable; an earlier scan's runnable is dropped first.
		if (enable && !mScanning && mBluetoothAdapter != null) {
			// Stops scanning after a pre-defined scan period.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			invalidateOptionsMenu();
			}
		}
		invalidateOptionsMenu();
	}

	/**
	 * Counts rows starting with "HTC Fetch": a bare name adds one, and a numbered name sets the
	 * count to its number, since the parse is followed by a decrement and the shared increment, so
	 * the last numbered row in list order sets the base. Example: rows "HTC Fetch" and "HTC Fetch
	 * 2" give 1 then 2, so a new "HTC Fetch" becomes "HTC Fetch 3". A suffix that is not a number
	 * just adds one.
	 */
	public int getNextFetchInstanceNumber(ArrayList<Device> devices) {
		int fetchnum = 0;
		for (Device device : devices) {
			if (device.getName() != null && device.getName().startsWith("HTC Fetch")) {
				if (device.getName().length() > "HTC Fetch".length()) {
					String sNum = device.getName().substring("HTC Fetch".length()).trim();
					try {
						fetchnum = Integer.parseInt(sNum);
						fetchnum--;
					} catch (NumberFormatException nfe) {
					}
				}
				fetchnum++;
			}
		}
		return fetchnum;
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results are handed to the UI thread before rows are touched; unlike the bonded pass,
			// unnamed devices are listed too in scan-all mode.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final String name = device.getName();
					if (scanAll || (name != null && name.contains("HTC Fetch"))) {
						mLeDeviceListAdapter.addDevice(new Device(device, false));
						mLeDeviceListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Builds SettingsDialog with the current service reference, which is null before binding; any
	 * exception is only logged.
	 */
	public void showSettings() {
		try {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.settings, (ViewGroup) findViewById(R.id.settings));

			SettingsDialog helpd = new SettingsDialog(this, android.R.style.Theme_DeviceDefault_Dialog,
					mBluetoothLeService);
			helpd.setTitle(R.string.app_name);
			helpd.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connect and disconnect broadcasts carry the device address; the service's main list
			// supplies the matching Device, and only the first equal row in the adapter gets its
			// state changed. Any action other than ACTION_GATT_CONNECTED counts as disconnected.
			if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final String deviceAddress = intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS);
				if (mBluetoothLeService != null) {
					final Device device = BluetoothLeService.getDeviceFromMainList(deviceAddress);
					if (device != null) {
						final int chn = BluetoothLeService.ACTION_GATT_CONNECTED.equals(action) ? BluetoothProfile.STATE_CONNECTED
								: BluetoothProfile.STATE_DISCONNECTED;
						runOnUiThread(new Runnable() {
							public void run() {
								for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
									Device anItem = mLeDeviceListAdapter.getDevice(i);
									if (device.equals(anItem)) {
										anItem.setConnectionState(chn);
										mLeDeviceListAdapter.notifyDataSetChanged();
										break;
									}
								}
							}
						});
					}
				}
			} else {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					Log.i(TAG, "Bluetooth off");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.i(TAG, "Turning Bluetooth off...");
					break;
				// STATE_ON ends the enabling alert shown by resume; the other states are only
				// logged.
				case BluetoothAdapter.STATE_ON:
					Log.i(TAG, "Bluetooth on");
					if (bleprof != null) {
						try {
							bleprof.dismiss();
						} catch (NullPointerException npe) {
						}
						bleprof = null;
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.i(TAG, "Turning Bluetooth on...");
					break;
				}
			}
		}
	};

	/**
	 * Matches the service's GATT connect and disconnect broadcasts and adapter on/off changes,
	 * which mGattUpdateReceiver tells apart by action.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Views of one row, stored as the row view's tag by getView.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		ImageView connectionView;
		View layout;
	}
	
	/**
	 * Delay in milliseconds before mHandlerTask runs after onStart.
	 */
	private static final int INTERVAL = 2000;
	Handler refreshHandler = new Handler();	
	Runnable mHandlerTask = new Runnable()
	{
	     @Override 
	     public void run() {
	    	 // Rebuilds the list without scanning and redraws it; the task is not rescheduled, so
	    	 // it runs once per startRefreshTask.
	    	 if (mLeDeviceListAdapter != null) {
	    		 updateFromMainListAndScan(false);
	    	 }
	    	 if (getListView() != null) {
	    		 getListView().getRootView().invalidate();
	    		 getListView().invalidateViews();
	    	 }
	     }
	};

	void startRefreshTask()
	{
	       refreshHandler.postDelayed(mHandlerTask,INTERVAL);
	}

	void stopRefreshTask()
	{
	       refreshHandler.removeCallbacks(mHandlerTask);
	} 

}
