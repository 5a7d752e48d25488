package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API. The backlight and the vibrator are the phone's device,
 * which the emulator does not have, so both calls do nothing.
 */
public class DeviceControl {
    public static void setLights(int light, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
