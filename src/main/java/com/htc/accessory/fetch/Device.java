/*
 * Holds what the app knows about one Bluetooth accessory: its address and name, a connection state
 * code, alert and proximity settings, a saved location, contact email, and optional links to the
 * live BluetoothDevice and BluetoothGatt. A Device is built in one of three ways: from a
 * discovered BluetoothDevice, from an address and name, or from a one-line record written earlier
 * by toString(). toString() and Device(String) share one comma-separated field order, so both must
 * change together. Two devices are equal when their addresses match, whatever their other fields
 * hold. isCameraRemote() combines a stored flag with a live check of which app is in the
 * foreground.
 */
package com.htc.accessory.fetch;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.htc.accessory.fetch.utils.BTUtils;
import com.htc.accessory.fetch.utils.BTUtilsL;

import java.util.List;

public class Device {
	private static final String TAG = "HTCFetch.Device";
	/**
	 * The state codes are 0, 1, 2, 4 and 8. getConnectionStateString() matches each one exactly,
	 * so any other value, such as 3, is reported as DISCONNECTED.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_PAIRING = 4;
	public static final int STATE_PAIRED = 8;

	private int battery;
	private int strength;
	/**
	 * These "unknown" defaults survive only when Device(String) receives null; every other
	 * constructor overwrites them.
	 */
	private String address = "unknown";
	private String name = "unknown";
	private int connectionState;

	/**
	 * These defaults apply to devices built from a BluetoothDevice or from an address and name; a
	 * restored record overwrites each one.
	 */
	private boolean findPhone = true;
	private boolean cameraRemote = false;
	private boolean proximityOut = true;
	private boolean proximityIn = true;
	private double latitude = 0;
	private double longitude = 0;
	private String email = null;

	private String software;

	private BluetoothDevice mBTdevice;
	private BluetoothGatt mBluetoothGatt;
	private boolean bonded;
	private boolean previouslyDisconnected = false;
	private boolean deliberatelyDisconnected = false;
	/**
	 * lastDisconnect and lastFind are runtime-only and start at 0 after a restore.
	 */
	private long lastDisconnect = 0;
	private long lastFind = 0;
	private String connectDate = "";

	/**
	 * btdevice must be non-null because its address and name are read at once; the name it reports
	 * may be null.
	 */
	public Device(BluetoothDevice btdevice, boolean bonded) {
		this.software = "";
		this.mBTdevice = btdevice;
		this.bonded = bonded;
		this.address = mBTdevice.getAddress();
		this.name = mBTdevice.getName();

	}

	public Device(String persisted) {
		this.software = "";
		if (persisted != null) {
			// Split on commas that are not inside double quotes (format written by toString())
			String tokens[] = persisted.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			// Fields 0 to 9 are read outside the try block, so a record with fewer than ten fields
			// throws ArrayIndexOutOfBoundsException to the caller. A non-numeric state in field 2
			// throws NumberFormatException the same way.
			if (tokens.length > 0) {
				this.address = (tokens[0]);
				// A name is written quoted and a null name as the word null.
				this.name = "null".equals(tokens[1]) ? null : tokens[1].replaceAll("^\"|\"$", "");
				this.connectionState = Integer.parseInt(tokens[2]);
				this.previouslyDisconnected = Boolean.parseBoolean(tokens[3]);
				this.findPhone = Boolean.parseBoolean(tokens[4]);
				this.proximityOut = Boolean.parseBoolean(tokens[5]);
				this.proximityIn = Boolean.parseBoolean(tokens[6]);
				this.latitude = Double.parseDouble(tokens[7]);
				this.longitude = Double.parseDouble(tokens[8]);
				// The connect date is written quoted, and setConnectDate removes the quotes.
				this.setConnectDate(tokens[9]);
				// Fields 10 to 12 are read inside the try block. A ten-field record therefore
				// still loads: it logs the error and keeps deliberatelyDisconnected false, bonded
				// false and email null.
				try {
					this.deliberatelyDisconnected = Boolean.parseBoolean(tokens[10]);
					this.bonded = Boolean.parseBoolean(tokens[11]);
					this.email = "null".equals(tokens[12]) ? null : tokens[12];
				} catch (Exception e) {
					Log.d(TAG, "err parsing saved device " + this.name + "/" + this.address + ": " + e.getMessage());

				}
			}
		}
	}

	public Device(String address, String name) {
		this.software = "";
		this.address = address;
		this.name = name;
	}

	public BluetoothDevice getBTDevice() {
		return mBTdevice;
	}

	public void setBluetoothDevice(BluetoothDevice btDevice) {
		this.mBTdevice = btDevice;
	}

	/**
	 * The field order here is the format Device(String) reads, so both must change together.
	 * name and connectDate are quoted so commas inside them do not split the record. battery,
	 * strength, software, cameraRemote, lastDisconnect and lastFind are not written, so a restored
	 * device starts them at defaults.
	 */
	public String toString() {
		// Concatenating a null name writes the word null without quotes, which is the form
		// Device(String) treats as a null name.
		return address + "," + (name == null ? null : "\"" + name + "\"") + "," + connectionState + "," + previouslyDisconnected + "," + findPhone + "," + proximityOut + "," + proximityIn + ","
				+ latitude + "," + longitude + ",\"" + connectDate + "\"," + deliberatelyDisconnected + "," + bonded + "," + email;
	}

	/**
	 * This form is for logs only and cannot be parsed back. The name is unquoted, the state is
	 * spelled out, and each field carries a label.
	 */
	public String toStringDebug() {

		return address + "," + name + ","
				+ getConnectionStateString() + ", prevDisc=" + previouslyDisconnected + ", findPhone=" + findPhone + ", proxOut=" + proximityOut + ", proxIn=" + proximityIn + ", lat="
				+ latitude + ", long=" + longitude + ", connectDate=" + connectDate + ", delibDisc="
				+ deliberatelyDisconnected + ", bonded=" + bonded + ", email=" + email;
	}

	public String getConnectionStateString() {
		String state = "DISCONNECTED";
		switch (this.connectionState) {
		case STATE_CONNECTING:
			state = "CONNECTING";
			break;
		case STATE_CONNECTED:
			state = "CONNECTED";
			break;
		case STATE_PAIRING:
			state = "PAIRING";
			break;
		case STATE_PAIRED:
			state = "PAIRED";
			break;
		}
		return state;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This renames only the attached BluetoothDevice through BTUtils and leaves the name field
	 * unchanged. It does nothing when no device is attached or when the alias equals the current
	 * name. A null alias throws NullPointerException once a device is attached, and any failure
	 * inside BTUtils is logged as a warning.
	 */
	public void setAlias(String alias) {
		if (mBTdevice != null && !alias.equals(name)) {
			try {

				BTUtils.setAlias(mBTdevice, alias);
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());

			}
		}
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}

	public boolean isFindPhone() {
		return findPhone;
	}

	public void setFindPhone(boolean findphone) {
		this.findPhone = findphone;
	}

	public boolean isProximityout() {
		return proximityOut;
	}

	public void setProximityout(boolean proximityout) {
		this.proximityOut = proximityout;
	}

	public boolean isProximityin() {
		return proximityIn;
	}

	public void setProximityin(boolean proximityin) {
		this.proximityIn = proximityin;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public String getSoftware() {
		return software;
	}

	public void setSoftware(String software) {
		this.software = software;
	}

	public boolean hasPreviouslyDisconnected() {
		return previouslyDisconnected;
	}

	public void setPreviouslyDisconnected(boolean previouslyDisconnected) {
		this.previouslyDisconnected = previouslyDisconnected;
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.mBluetoothGatt = bluetoothGatt;
	}

	/**
	 * The argument is cast without a type check, so passing a non-Device object throws
	 * ClassCastException. A Device whose address is null equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object device) {
		boolean same = false;
		if (device != null) {
			String da = ((Device) device).getAddress();
			if (da != null)
				same = da.equals(this.address);
		}
		return same;
	}

	public String getConnectDate() {
		return connectDate;
	}

	/**
	 * A value that starts with a quote loses one leading and one trailing quote, so "\"abc\""
	 * becomes abc. A null argument throws NullPointerException.
	 */
	public void setConnectDate(String connectDate) {
		this.connectDate = connectDate;
		if (connectDate.startsWith("\""))
			this.connectDate = connectDate.replaceAll("^\"|\"$", "");

	}

	public boolean hasDeliberatelyDisconnected() {
		return deliberatelyDisconnected;
	}

	public void setDeliberatelyDisconnected(boolean deliberatelyDisconnected) {
		this.deliberatelyDisconnected = deliberatelyDisconnected;
	}

	public long getLastDisconnect() {
		return lastDisconnect;
	}

	public void setLastDisconnect(long lastDisconnect) {
		this.lastDisconnect = lastDisconnect;
	}

	/**
	 * Returns true when a stock or HTC camera app is in the foreground, but only on builds whose
	 * manufacturer contains "HTC" or "unknown". Otherwise it returns the stored cameraRemote flag.
	 */
	public boolean isCameraRemote(Context context) {
		boolean isCameraFront = false;
		if (Build.MANUFACTURER.contains("HTC") || Build.MANUFACTURER.contains("unknown")) {
			String androidcam = "com.android.camera";
			String htccam = "com.htc.camera";
			// Above API 19 the check is handed to BTUtilsL with both package names. At 19 and
			// below it reads the top activity of the most recent task from
			// ActivityManager.getRunningTasks, a call deprecated from API 21.
			if (Build.VERSION.SDK_INT > 19)
			{
				isCameraFront = BTUtilsL.checkForegroundApp(context, androidcam, htccam);
			}
			else {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

				if (taskInfo != null && taskInfo.size() > 0) {
					ComponentName componentInfo = taskInfo.get(0).topActivity;
					// Both camera package names are compared case-insensitively against the top
					// activity's package.
					if (componentInfo != null && (componentInfo.getPackageName().equalsIgnoreCase(androidcam) || componentInfo.getPackageName().equalsIgnoreCase(htccam))) {
						isCameraFront = true;
					}
				}
			}
		}
		if (isCameraFront)
			return true;
		else
			return cameraRemote;

	}

	public void setCameraRemote(boolean cameraremote) {
		this.cameraRemote = cameraremote;
	}

	public long getLastFind() {

		return lastFind;
	}

	public void setLastFind(long lastFind) {
		this.lastFind = lastFind;
	}

	public void setBonded(boolean bonded) {

		this.bonded = bonded;
	}

	public boolean isBonded() {

		return this.bonded;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
