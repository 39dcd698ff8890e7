// Stand-in for the Nokia UI API's DeviceControl, which only the phone supplies: a vibration is a
// line on standard output.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("vibra " + frequency + "% " + duration + " ms");
	}
}
