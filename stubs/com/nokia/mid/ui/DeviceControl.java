// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which MicroEmulator 2.0.4 does
// not have: there is no backlight here, so setting its level does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
	private DeviceControl() {
	}

	/** Sets light num (0 = display backlight) to level 0..100. */
	public static void setLights(int num, int level) {
	}
}
