/*
 * Replaces the plug-in's callback methods under Robolectric so each call only appends one text
 * line to a static list, which tests and the game loop read and clear.
 */
package com.Talsabex.Talsabex;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Unity game's C# side, which Unity binds to the plug-in's native callbacks: a
 * Robolectric shadow that keeps each call as one line.
 */
@Implements(AndroidBLEImpl.class)
public class UnityCallbacks {

	public static final List<String> calls = new ArrayList<String>();

	@Implementation
	protected void FoundDevice(String name) {
		calls.add("FoundDevice " + name);
	}

	@Implementation
	protected void ConnectOK(String name) {
		calls.add("ConnectOK " + name);
	}

	@Implementation
	protected void Disconnected(String name) {
		calls.add("Disconnected " + name);
	}

	@Implementation
	protected void ConnectError(String name) {
		calls.add("ConnectError " + name);
	}

	@Implementation
	protected void Packet(byte[] byteArray) {
		calls.add("Packet " + HexFormat.of().formatHex(byteArray));
	}

	@Implementation
	protected void SetInfos(String manufacturer, String firmware, String hardware, String model) {
		calls.add("SetInfos " + manufacturer + " " + firmware + " " + hardware + " " + model);
	}

	@Implementation
	protected void BatteryStatus(byte battery) {
		calls.add("BatteryStatus " + battery);
	}
}
