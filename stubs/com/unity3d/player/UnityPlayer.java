/*
 * Only currentActivity exists here; Unity's UnityPlayer has much more.
 */
package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's UnityPlayer: only the activity that the plug-in reads by reflection. */
public class UnityPlayer {
	public static Activity currentActivity;
}
