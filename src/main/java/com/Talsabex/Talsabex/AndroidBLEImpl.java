/*
 * Bridges a native caller to Android Bluetooth LE. Static entry points lazily build one instance,
 * scan for devices whose advertised names start with Talsabex, and connect to one chosen by name.
 * Scan hits are reported through native FoundDevice and kept in a static name-to-device map, which
 * connectTo reads later. After connecting, the GATT callback discovers services; a counter-driven
 * chain then reads four device-information strings one at a time, reports them, sends ConnectOK
 * and enables notifications on the receive characteristic, whose updates are forwarded as packets.
 * On disconnect the instance is torn down and mHandle cleared, so the next start or connectTo
 * builds a new one.
 */
package com.Talsabex.Talsabex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.N)
public class AndroidBLEImpl {

	/**
	 * Keyed by advertised name. It is static, so devices found by an earlier instance can still be
	 * connected after a disconnect clears mHandle.
	 */
	private static HashMap<String, BluetoothDevice> mMap = new HashMap<String, BluetoothDevice>();
	/**
	 * The single live instance: null before the first start or connectTo, and again after each
	 * disconnect.
	 */
	private static AndroidBLEImpl mHandle = null;
	private String mDeviceName;
	/**
	 * Step index for requestDeviceInfos: 0 to 3 choose which info characteristic to read, 4
	 * reports the results, and higher values do nothing but increment.
	 */
	private int mConnCounter = 0;
	private String mModel, mFirmware, mHardware, mManufacturer;
	/**
	 * Standard Client Characteristic Configuration descriptor, written in
	 * setCharacteristicNotification.
	 */
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	protected static final UUID UUID_TALSABEX_SERVICE = UUID.fromString("6E40FE55-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * Standard Bluetooth assigned numbers: 180a is Device Information and 180f is Battery. Below,
	 * 2a19 is battery level, and 2a24, 2a26, 2a27 and 2a29 are the model, firmware, hardware and
	 * manufacturer strings.
	 */
	protected static final UUID UUID_TALSABEX_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	protected static final UUID UUID_TALSABEX_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	/**
	 * Written by writeData, while the RX characteristic below is the one whose notifications
	 * become Packet calls.
	 */
	protected static final UUID UUID_TALSABEX_SERVICE_TX_FROM_PHONE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	protected static final UUID UUID_TALSABEX_SERVICE_RX_TO_PHONE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	protected static final UUID UUID_TALSABEX_BATTERY_DATA = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	protected static final UUID UUID_TALSABEX_MODEL_DATA = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	protected static final UUID UUID_TALSABEX_FIRMWARE_DATA = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	protected static final UUID UUID_TALSABEX_HARDWARE_DATA = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	protected static final UUID UUID_TALSABEX_MANUFACTURER_DATA = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

	private static Activity currentActivity = null;

	/**
	 * Declared native, so each call goes through JNI. All but FoundDevice are called from GATT
	 * callback code.
	 */
	private native void FoundDevice(String name);
	private native void ConnectOK(String manufName);
	private native void Disconnected(String name);
	private native void ConnectError(String name);
	private native void Packet(byte[] byteArray);
	private native void SetInfos(String manufacturer, String firmware, String hardware, String model);
	private native void BatteryStatus(byte battery);


    private static Activity getCurrentActivity() {
        if (currentActivity == null) {
            try {
                // Reads the static field by reflection and caches it. On any failure null is
                // returned, and the next call tries again.
                currentActivity = (Activity) Class.forName("com.unity3d.player.UnityPlayer").getDeclaredField("currentActivity").get(null);
            } catch (ClassNotFoundException e) {
                Log.e("BLEImpl", "Could not find 'com.unity3d.player.UnityPlayer'");
            } catch (NoSuchFieldException e) {
                Log.e("BLEImpl", "Could not find field 'currentActivity' in 'com.unity3d.player.UnityPlayer'");
            } catch (IllegalAccessException e) {
                Log.e("BLEImpl", "Not allowed to access field 'currentActivity' in 'com.unity3d.player.UnityPlayer'");
            }
        }
        return currentActivity;
    }

	//BLE METHODS C# TO JAVA

	private static void initPlugin() {
		Log.e("BLEImpl", "initPlugin");
		// Replaces any existing instance. create needs getCurrentActivity to return an activity.
		mHandle = new AndroidBLEImpl();
		mHandle.create();
		Log.e("BLEImpl", "initPlugin End");
	}

	


	private static void start() {
		if (mHandle == null)
			initPlugin();
		// resume either starts scanning or asks the user to enable Bluetooth.
		mHandle.resume();
	}
	
	private static void stop() {
		mHandle.pause();
	}	
	private static void connectTo(String device) {
		if (mHandle == null)
			initPlugin();
		
		Log.e("BLEImpl", "connectTo "+device);
		// Only names already reported by a scan can be connected. The name is stored before
		// connecting so that later callbacks report it.
		BluetoothDevice dev = mMap.get(device);
		if (dev != null) {
			mHandle.mDeviceName = device;
			mHandle.connectToDevice(dev);
		} else {
			Log.e("BLEImpl", "device is null");
		}
	}
	private static void disconnect() {
		if (mHandle == null)
			return;
		// Teardown happens later, in onConnectionStateChange, when the disconnected state arrives.
		mHandle.mGatt.disconnect();
	}
	/**
	 * Needs a connected GATT with services already discovered; once the link is lost the bytes are
	 * dropped. The write's result is not reported back.
	 */
	private static void writeData(byte[] data) {
		if (mHandle == null)
			return;
		BluetoothGattCharacteristic tx_characteristic = mHandle.mGatt.getService(UUID_TALSABEX_SERVICE).getCharacteristic(UUID_TALSABEX_SERVICE_TX_FROM_PHONE);
		tx_characteristic.setValue(data);
		mHandle.mGatt.writeCharacteristic(tx_characteristic);

	}
	private static void requestBatteryStatus() {
		Log.e("BLEImpl", "requestBatteryStatus");
		if (mHandle == null)
			return;
		// The result arrives in onCharacteristicRead, which passes the first byte to
		// BatteryStatus.
		mHandle.mHandler.postDelayed(new Runnable() {
			public void run() {
				// The link may have been lost during the delay.
				if (mHandle == null)
					return;
				BluetoothGattCharacteristic characteristic = mHandle.mGatt.getService(UUID_TALSABEX_BATTERY_SERVICE).getCharacteristic(UUID_TALSABEX_BATTERY_DATA);
				mHandle.mGatt.readCharacteristic(characteristic);

			}
		}, 200);

	}
	
//BLUETOOTH LE
	
	private BluetoothLeScanner mLEScanner;
	private ScanSettings settings;
	private List<ScanFilter> filters;
	private BluetoothGatt mGatt;
	private static BluetoothAdapter mBluetoothAdapter;
	private int REQUEST_ENABLE_BT = 1;
	private Handler mHandler;
	
	protected void create() {
		Log.e("BLEImpl", "create");
		// Bound to the calling thread's Looper; requestBatteryStatus posts its delayed read here.
		mHandler = new Handler();
		// Use this check to determine whether BLE is supported on the device.
		if (!getCurrentActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.e("BLEImpl", "BLE Not Supported");
			return;
		}

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getCurrentActivity()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// If BLE is unsupported this line is skipped and the static adapter keeps its earlier
		// value. While that value is null, resume takes the enable-request path.
		mBluetoothAdapter = bluetoothManager.getAdapter();

	}

	protected void resume() {
		Log.e("BLEImpl", "resume");
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

			// Setup the scanner
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			// An empty filter list lets every advertisement reach mScanCallback, where the name is
			// matched.
			filters = new ArrayList<ScanFilter>();
			scanLeDevice(true);

		} else {
			// Scanning does not start in this call, so start must run again once the adapter is
			// enabled. The request code is not checked anywhere here.
			Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			getCurrentActivity().startActivityForResult(enableBT,
					REQUEST_ENABLE_BT);
		}

	}

	protected void pause() {
		// Make sure a scan was set up and bluetooth is enabled.
		if (mLEScanner != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			// Stop the scan.
			scanLeDevice(false);
		}
	}

	protected void destroy() {
		// With no GATT open this does nothing.
		if (mGatt == null) {
			return;
		}
		mGatt.close();
		mGatt = null;
	}

	

	// Reads the device info characteristics one per call, then reports the infos and enables notifications.
	private void requestDeviceInfos() {
		// Only one read is issued per call, because the next step starts from that read's
		// callback. Trace: counter 0 reads the model, 1 hardware, 2 manufacturer and 3 firmware.
		// When the firmware read returns, counter 4 reports and the counter becomes 5. Later
		// battery reads then change only the counter.
		BluetoothGattService service = mGatt.getService(UUID_TALSABEX_INFO_SERVICE);
		if (mConnCounter == 0) {
			mHandle.mGatt.readCharacteristic(service.getCharacteristic(UUID_TALSABEX_MODEL_DATA));
		} else if (mConnCounter == 1) {
			mHandle.mGatt.readCharacteristic(service.getCharacteristic(UUID_TALSABEX_HARDWARE_DATA));
		} else if (mConnCounter == 2) {
			mHandle.mGatt.readCharacteristic(service.getCharacteristic(UUID_TALSABEX_MANUFACTURER_DATA));
		} else if (mConnCounter == 3) {
			mHandle.mGatt.readCharacteristic(service.getCharacteristic(UUID_TALSABEX_FIRMWARE_DATA));
		} else if (mConnCounter == 4) {
			SetInfos(mManufacturer, mFirmware, mHardware, mModel);
			ConnectOK(mDeviceName);
			// Notifications are enabled after ConnectOK, so packets can arrive only after the
			// native side has been told the link is up.
			setCharacteristicNotification(UUID_TALSABEX_SERVICE, UUID_TALSABEX_SERVICE_RX_TO_PHONE, true);
		}
		mConnCounter++;
	}

	// SCAN FOR DEVICES

	private void scanLeDevice(boolean enable) {
		Log.e("BLEImpl", "scanLeDevice");
        if (enable) {
        	mLEScanner.startScan(filters, settings, mScanCallback);
        } else {
        	// Passes the same callback object used by startScan, which is how the scanner
        	// identifies the scan to stop.
        	mLEScanner.stopScan(mScanCallback);
        }
    }
	

    private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			String nomDevice = result.getScanRecord().getDeviceName();
			
			// Only whole names starting with "Talsabex" are accepted. Repeated advertisements report
			// the device again and overwrite its map entry.
			if ((nomDevice != null) && nomDevice.matches("Talsabex(.*)")) {
				FoundDevice(nomDevice);
				mMap.put(nomDevice, result.getDevice());
			}

		}
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult sr : results) {
				Log.i("BLEImpl", "ScanResult - Results " + sr.toString());
			}
		}
		@Override
		public void onScanFailed(int errorCode) {
			Log.e("BLEImpl", "Scan Failed error Code: " + errorCode);

		}
	};

    public void connectToDevice(BluetoothDevice device) {
		if (mGatt == null) {
			// autoConnect false makes a direct attempt. While mGatt is set, a further connectTo
			// does nothing.
			mGatt = device.connectGatt(getCurrentActivity(), false, gattCallback);
		}
	}
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt,
				final int status, final int newState) {
			Log.i("BLEImpl", "onConnectionStateChange Status: " + status);
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				Log.i("BLEImpl", "STATE_CONNECTED");
				// Discovery leads to onServicesDiscovered, which starts the info reads.
				gatt.discoverServices();
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				Log.e("BLEImpl", "STATE_DISCONNECTED");
				// A disconnect with a non-success status, as Android reports for a failed
				// connection attempt, goes out as ConnectError.
				if(status == BluetoothGatt.GATT_SUCCESS)
				{
					Disconnected(mDeviceName);
				}
				else
				{
					ConnectError(mDeviceName);
				}
				
				// Order matters: the scan is stopped, the counter reset and the GATT closed before
				// mHandle is dropped, so the next start or connectTo builds a fresh instance.
				pause();
				mConnCounter = 0;
				destroy();
				mHandle = null;
				break;
			default:
				Log.e("BLEImpl", "STATE_OTHER");
			}

		}
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt,
				final int status) {
			List<BluetoothGattService> services = gatt.getServices();
			Log.i("BLEImpl", "onServicesDiscovered "
					+ services.toString());
			for (int i = 0; i < services.size(); i++) {
				Log.i("BLEImpl", "servuid "+services.get(i).getUuid());
				// ConnectOK is reached only if the device exposes the Device Information service.
				// requestDeviceInfos runs once for each matching entry.
				if (services.get(i).getUuid().equals(UUID_TALSABEX_INFO_SERVICE)) {
					requestDeviceInfos();
				}
			}

		}
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, final int status) {

			Log.i("BLEImpl", "onCharacteristicRead " + characteristic.toString() + " " + characteristic.getUuid());
			if (characteristic.getUuid().equals(UUID_TALSABEX_FIRMWARE_DATA)) {
				mFirmware = new String(characteristic.getValue());
			} else if (characteristic.getUuid().equals(UUID_TALSABEX_HARDWARE_DATA)) {
				mHardware = new String(characteristic.getValue());
			} else if (characteristic.getUuid().equals(UUID_TALSABEX_MODEL_DATA)) {
				mModel = new String(characteristic.getValue());
			} else if (characteristic.getUuid().equals(UUID_TALSABEX_MANUFACTURER_DATA)) {
				mManufacturer = new String(characteristic.getValue());
			}

			// Runs for every read, so each info read triggers the next step. Battery reads also
			// pass through here after the chain has ended.
			requestDeviceInfos();

			if (characteristic.getUuid().equals(UUID_TALSABEX_BATTERY_DATA)) {
				// Only the first byte is passed on. A standard battery level is a percentage from
				// 0 to 100, which fits in a Java byte.
				BatteryStatus(characteristic.getValue()[0]);
			}

		}
		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			// Notifications are enabled here only on RX, so its value bytes are forwarded
			// unchanged.
			Packet(characteristic.getValue());

		}

	};
	/**
	 * Enables or disables notification on a given characteristic.
	 * 
	 * @param service_id
	 *            Service holding the characteristic.
	 * @param characteristic_id
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public boolean setCharacteristicNotification(UUID service_id, UUID characteristic_id, boolean enabled) {
		// Get the characteristic
		BluetoothGattCharacteristic characteristic = mGatt.getService(service_id).getCharacteristic(characteristic_id);
		// Tell the remote device to send the data, or to stop
		mGatt.setCharacteristicNotification(characteristic, enabled);

		// The local setCharacteristicNotification call alone does not make the remote send. The
		// descriptor write is what enables it, and DISABLE_NOTIFICATION_VALUE disables it.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		byte[] value;
		if (enabled)
			value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		else {
			value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
		}
		descriptor.setValue(value);
		// Returns whether the descriptor write was started; its completion is not awaited here.
		return mGatt.writeDescriptor(descriptor);
	}
}
