package com.talnolio.jrebel.android;

/**
 * The device that adb commands are directed to (-Ddevice=usb|emulator|serial).
 */
public class DeviceTarget {
    public static final DeviceTarget DEFAULT = new DeviceTarget("default");
    public static final DeviceTarget USB = new DeviceTarget("usb", "-d");
    public static final DeviceTarget EMULATOR = new DeviceTarget("emulator", "-e");

    private final String name;
    /** The adb options that select this device. */
    public final String[] adbOptions;

    DeviceTarget(String name, String... adbOptions) {
        this.name = name;
        this.adbOptions = adbOptions;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class DeviceSerial extends DeviceTarget {
        public final String serial;

        public DeviceSerial(String serial) {
            super(serial, "-s", serial);
            this.serial = serial;
        }
    }
}
