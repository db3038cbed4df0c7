/*
 * Simulates one LE peripheral on Robolectric's Bluetooth shadows: advertise hands a scan result
 * carrying its name to every registered scan callback, and the connection interceptor installs
 * three services and posts the connection notice to the main looper, so the plug-in sees
 * connections, reads and echoes only when the looper runs.
 */
package com.Talsabex.Talsabex;

import static com.Talsabex.Talsabex.AndroidBLEImpl.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Talsabex Bluetooth LE device in range of the phone, on Robolectric's Bluetooth
 * shadows: it advertises its name and serves Device Information, Battery and the Talsabex service.
 */
public class TalsabexDevice {

	private static int count = 0;
	private final String name, manufacturer, model, hardware, firmware;
	private final int battery;
	private final BluetoothDevice device;
	BluetoothGatt gatt;

	public TalsabexDevice(String name, String manufacturer, String model, String hardware, String firmware, int battery) {
		this.name = name;
		this.manufacturer = manufacturer;
		this.model = model;
		this.hardware = hardware;
		this.firmware = firmware;
		this.battery = battery;
		device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", ++count));
		shadowOf(device).setGattConnectionInterceptor(this::serve);
	}

	/** One advertisement, with the name as Complete Local Name, to every LE scan that runs. */
	public void advertise() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		byte[] record = new byte[text.length + 2];
		record[0] = (byte) (text.length + 1);
		record[1] = 0x09;
		System.arraycopy(text, 0, record, 2, text.length);
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
		for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** The link is lost. */
	public void drop() {
		Shadow.<ShadowBluetoothGatt>extract(gatt).getGattCallback()
				.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
	}

	private void serve(BluetoothGatt gatt) {
		this.gatt = gatt;
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		shadow.addDiscoverableService(service(UUID_TALSABEX_INFO_SERVICE,
				readable(UUID_TALSABEX_MODEL_DATA, model.getBytes()), readable(UUID_TALSABEX_FIRMWARE_DATA, firmware.getBytes()),
				readable(UUID_TALSABEX_HARDWARE_DATA, hardware.getBytes()),
				readable(UUID_TALSABEX_MANUFACTURER_DATA, manufacturer.getBytes())));
		shadow.addDiscoverableService(service(UUID_TALSABEX_BATTERY_SERVICE,
				readable(UUID_TALSABEX_BATTERY_DATA, new byte[] { (byte) battery })));
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID_TALSABEX_SERVICE_TX_FROM_PHONE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID_TALSABEX_SERVICE_RX_TO_PHONE,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		rx.addDescriptor(new BluetoothGattDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		shadow.addDiscoverableService(service(UUID_TALSABEX_SERVICE, tx, rx));
		shadow.allowCharacteristicNotification(rx);
		later(() -> shadow.notifyConnection(device.getAddress()));
	}

	private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			service.addCharacteristic(characteristic);
		}
		return service;
	}

	private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		characteristic.setValue(value);
		return characteristic;
	}

	private static void later(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	/** The device's end of the phone's GATT link: reads answer later; TX writes come back on RX. */
	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {

		@RealObject
		private BluetoothGatt real;

		@Implementation
		@Override
		protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
			later(() -> readIncomingCharacteristic(characteristic));
			return true;
		}

		@Implementation
		@Override
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			boolean written = super.writeCharacteristic(characteristic);
			if (written && characteristic.getUuid().equals(UUID_TALSABEX_SERVICE_TX_FROM_PHONE)) {
				BluetoothGattCharacteristic rx = characteristic.getService().getCharacteristic(UUID_TALSABEX_SERVICE_RX_TO_PHONE);
				if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
						rx.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID).getValue())) {
					later(() -> {
						rx.setValue(value);
						getGattCallback().onCharacteristicChanged(real, rx, value);
					});
				}
			}
			return written;
		}
	}
}
