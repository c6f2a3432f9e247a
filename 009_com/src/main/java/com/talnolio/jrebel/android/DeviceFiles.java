package com.talnolio.jrebel.android;

/**
 * Files on the device, read through adb.
 */
public final class DeviceFiles {

    public static String read(DeviceSession device, String path) {
        return AdbRunner.execute(device.command("shell", "cat", path).exitValueNormal().readOutput(true)).getOutput().getString();
    }
}
