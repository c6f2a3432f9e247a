package com.talnolio.jrebel.android;

/**
 * Questions to adb about the device.
 */
public final class Adb {

  /** Whether adb sees the device ("device" state; not offline or unauthorized). */
  public static boolean isDeviceConnected(DeviceSession device) {
    try {
      return AdbRunner.execute(device.command("get-state").readOutput(true)).getOutput().getString().trim().equals("device");
    } catch (Exception e) {
      return false;
    }
  }

  /** The device's API level (ro.build.version.sdk). */
  public static int getApiLevel(DeviceSession device) {
    return Integer.parseInt(AdbRunner.execute(device.command("shell", "getprop", "ro.build.version.sdk").readOutput(true))
        .getOutput().getString().trim());
  }

  /** The device's serial number, as the IDE's debug bridge names it. */
  public static String getSerialNumber(DeviceSession device) {
    return AdbRunner.execute(device.command("get-serialno").readOutput(true)).getOutput().getString().trim();
  }
}
