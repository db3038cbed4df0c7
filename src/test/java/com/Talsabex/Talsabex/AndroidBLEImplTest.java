/*
 * Drives the BLE plug-in through its private static entry points on a Robolectric phone and checks
 * the lines its callbacks leave in the shared calls list. Each test starts from reset plug-in
 * statics, a fresh activity with Bluetooth on, and one simulated device, Talsabex-01, with battery
 * 87. Every call runs the main looper to the end, so posted GATT answers have arrived before each
 * assertion, and the expected lists give the exact callback order.
 */
package com.Talsabex.Talsabex;

import static com.Talsabex.Talsabex.UnityGame.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class AndroidBLEImplTest {

	private Activity activity;
	private TalsabexDevice device;
	private final List<String> calls = UnityCallbacks.calls;

	@Before
	public void setUp() throws Exception {
		// These plug-in fields are static, so they are reset by reflection before each test or
		// state from one test would leak into the next; mMap gets an empty map, the others null.
		for (String name : new String[] { "mHandle", "mMap", "currentActivity" }) {
			Field field = AndroidBLEImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("mMap") ? new HashMap<>() : null);
		}
		// The calls list is static too and would otherwise keep lines from earlier tests.
		calls.clear();
		activity = UnityGame.phone();
		device = new TalsabexDevice("Talsabex-01", "Acme", "TX-1", "revB", "1.4.0", 87);
	}

	/**
	 * Scans just long enough to see the device's one advertisement, stops, then connects by that
	 * name; since each call idles the looper, the link and the info reads are finished on return.
	 */
	private void connect() throws Exception {
		call("start");
		device.advertise();
		call("stop");
		call("connectTo", "Talsabex-01");
	}

	@Test
	public void scanReportsTalsabexDevicesUntilStopped() throws Exception {
		call("start");
		device.advertise();
		new TalsabexDevice("Other-9", "Acme", "X", "Y", "Z", 50).advertise();
		// Other-9 advertises to the same scan but must yield no FoundDevice line.
		assertEquals(List.of("FoundDevice Talsabex-01"), calls);
		call("stop");
		// After stop this advertisement must add nothing, so the count stays at 1.
		device.advertise();
		assertEquals(1, calls.size());
	}

	@Test
	public void startWithBluetoothOffAsksToTurnItOn() throws Exception {
		UnityGame.bluetooth(false);
		call("start");
		device.advertise();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertEquals(List.of(), calls);
		UnityGame.bluetooth(true);
		call("stop");
	}

	@Test
	public void connectReadsInfosOnlyForScannedNames() throws Exception {
		// The name was never scanned, so no connection reaches the device and its interceptor
		// never sets gatt.
		call("connectTo", "Talsabex-01");
		assertNull(device.gatt);
		connect();
		assertEquals(List.of("FoundDevice Talsabex-01", "SetInfos Acme 1.4.0 revB TX-1", "ConnectOK Talsabex-01"), calls);
		BluetoothGatt open = device.gatt;
		// A second connect to the already open device must keep the same GATT object.
		call("connectTo", "Talsabex-01");
		assertSame(open, device.gatt);
	}

	@Test
	public void writtenBytesComeBackAsPacket() throws Exception {
		connect();
		calls.clear();
		call("writeData", new byte[] { 10, 0, -1 });
		assertArrayEquals(new byte[] { 10, 0, -1 }, Shadow.<ShadowBluetoothGatt>extract(device.gatt).getLatestWrittenBytes());
		// The device echoes TX writes on RX, so 10, 0, -1 come back as hex 0a00ff.
		assertEquals(List.of("Packet 0a00ff"), calls);
	}

	@Test
	public void batteryStatusGivesTheLevel() throws Exception {
		connect();
		calls.clear();
		call("requestBatteryStatus");
		assertEquals(List.of("BatteryStatus 87"), calls);
		// drop is queued ahead of the next request's read answer, so it runs in that request's
		// looper pass; neither later request yields a BatteryStatus and the loss is reported once.
		new Handler(Looper.getMainLooper()).post(device::drop);
		call("requestBatteryStatus");
		call("requestBatteryStatus");
		assertEquals(List.of("BatteryStatus 87", "ConnectError Talsabex-01"), calls);
	}

	@Test
	public void disconnectThenReconnectReadsInfosAgain() throws Exception {
		connect();
		calls.clear();
		call("disconnect");
		assertEquals(List.of("Disconnected Talsabex-01"), calls);
		// Reconnecting needs a new scan and reads the device information again.
		connect();
		assertEquals(List.of("Disconnected Talsabex-01", "FoundDevice Talsabex-01", "SetInfos Acme 1.4.0 revB TX-1",
				"ConnectOK Talsabex-01"), calls);
	}

	@Test
	public void lostLinkGivesConnectError() throws Exception {
		call("start");
		device.advertise();
		call("connectTo", "Talsabex-01");
		calls.clear();
		// drop runs at once here; the following write, disconnect, start and stop, and the late
		// advertisement must add nothing beyond the single ConnectError.
		device.drop();
		call("writeData", new byte[] { 1 });
		call("disconnect");
		call("start");
		call("stop");
		device.advertise();
		assertEquals(List.of("ConnectError Talsabex-01"), calls);
	}
}
