// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which MicroEmulator 2.0.4 does
// not have: there is no backlight here, so it keeps the level it was given, for the host to read.
package com.nokia.mid.ui;

public class DeviceControl {
	/** The level last given, -1 while never set. */
	private static int level = -1;

	private DeviceControl() {
	}

	/** Sets light num (0 = display backlight) to level 0..100. */
	public static void setLights(int num, int level) {
		DeviceControl.level = level;
	}

	/** The level last given, -1 if never. */
	public static int getLights() {
		return level;
	}
}
