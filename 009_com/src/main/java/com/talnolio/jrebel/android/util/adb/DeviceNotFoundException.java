/*
 * AdbException subtype carrying a message, so a handler for AdbException also catches it.
 */
package com.talnolio.jrebel.android.util.adb;

public class DeviceNotFoundException extends AdbException {
  public DeviceNotFoundException(String message) {
    super(message);
  }
}
