// stand-in for the phone's nokia ui api: the vibra and lights are devices, so each call prints a line.
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() { }

    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra " + frequency + " for " + duration + " ms");
    }

    public static void setLights(int num, int level) {
        System.out.println("lights " + num + " at " + level);
    }

}
