package com.talnolio.jrebel.android.util.adb;

/**
 * Indicates that several devices were connected where one was expected.
 */
public class MoreThanOneDeviceException extends AdbException {
  /**
   * Caught by any handler for AdbException.
   */
  public MoreThanOneDeviceException(String message) {
    super(message);
  }
}
