/*
 * AdbException subtype carrying a message, so a handler for AdbException also catches it.
 */
package com.talnolio.jrebel.android.util.adb;

public class AdbTimeoutException extends AdbException {
  public AdbTimeoutException(String message) {
    super(message);
  }
}
