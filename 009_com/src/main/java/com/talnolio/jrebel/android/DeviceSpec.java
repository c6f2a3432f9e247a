package com.talnolio.jrebel.android;

/**
 * The SDK whose adb reaches the device, and which device.
 */
public final class DeviceSpec {
    public final AndroidSdk sdk;
    public final DeviceTarget target;

    public DeviceSpec(AndroidSdk sdk, DeviceTarget target) {
        this.sdk = sdk;
        this.target = target;
    }
}
