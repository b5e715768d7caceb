/*
 * Stand-in for the phone's Nokia UI device control, which no registry serves. There is no vibra
 * motor or backlight here: each call is reported on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibra at " + freq + " for " + duration + " ms");
	}

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: lights " + num + " at level " + level);
	}
}
