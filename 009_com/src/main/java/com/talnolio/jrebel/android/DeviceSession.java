package com.talnolio.jrebel.android;

/**
 * The adb commands of the service to one device.
 */
public class DeviceSession {
    public final DeviceSpec spec;

    public DeviceSession(DeviceSpec spec) {
        this.spec = spec;
    }
}
