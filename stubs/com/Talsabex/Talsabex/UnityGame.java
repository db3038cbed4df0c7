/*
 * Runs its play test under JUnit from main and exits with 1 on any failure. play reads one command
 * per line from standard input; after each it runs the looper, re-advertises every known device,
 * runs the looper again, prints and clears the recorded callbacks, then prints each activity
 * started for result.
 */
package com.Talsabex.Talsabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the Unity game that loads the plug-in, and the example: on Robolectric, which plays
 * the phone, it reads calls from standard input a line at a time, makes them as Unity's JNI does and
 * prints what the plug-in answers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGame {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(UnityGame.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The phone as Unity leaves it: an activity, Bluetooth LE, Bluetooth on. */
	static Activity phone() {
		ShadowLog.stream = System.err;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		bluetooth(true);
		return activity;
	}

	static void bluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	/** Calls one of the plug-in's private static entry points, then runs the main looper. */
	static void call(String entry, Object... args) throws Exception {
		for (Method method : AndroidBLEImpl.class.getDeclaredMethods()) {
			if (method.getName().equals(entry)) {
				method.setAccessible(true);
				method.invoke(null, args);
			}
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	@Test
	public void play() throws Exception {
		Activity activity = phone();
		Map<String, TalsabexDevice> devices = new LinkedHashMap<String, TalsabexDevice>();
		TalsabexDevice connected = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] word = line.trim().split("\\s+");
			switch (word[0]) {
			case "device":
				devices.put(word[1], new TalsabexDevice(word[1], word[2], word[3], word[4], word[5], Integer.parseInt(word[6])));
				break;
			case "bluetooth":
				bluetooth(word[1].equals("on"));
				break;
			case "start":
			case "stop":
			case "disconnect":
				call(word[0]);
				break;
			case "battery":
				call("requestBatteryStatus");
				break;
			case "connect":
				connected = devices.getOrDefault(word[1], connected);
				call("connectTo", word[1]);
				break;
			case "write":
				call("writeData", HexFormat.of().parseHex(word[1]));
				break;
			case "drop":
				connected.drop();
				break;
			}
			idle();
			for (TalsabexDevice device : devices.values()) {
				device.advertise();
			}
			idle();
			for (String call : UnityCallbacks.calls) {
				System.out.println(call);
			}
			UnityCallbacks.calls.clear();
			for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
				System.out.println("startActivityForResult " + started.intent.getAction());
			}
		}
	}
}
