// Stands in for the phone's vibration and backlight control (Nokia UI API), which no package
// registry serves. The emulator has neither, so these calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }

    public static void setLights(int num, int level) {
    }
}
