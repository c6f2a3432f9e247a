/*
 * Unchecked license error, an IllegalStateException carrying only a message.
 */
package com.zt.jrebel.android.license;

public class LicenseException extends IllegalStateException {
  public LicenseException(String s) {
    super(s);
  }
}
