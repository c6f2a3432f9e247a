/*
 * Unchecked base carrying a message; the timeout and device-not-found exceptions here extend it.
 */
package com.talnolio.jrebel.android.util.adb;

public class AdbException extends RuntimeException {
  public AdbException(String message) {
    super(message);
  }
}
