/*
 * LicenseException subtype that carries only a message.
 */
package com.zt.jrebel.android.license;

public class LicenseExpiredException extends LicenseException {
  public LicenseExpiredException(String s) {
    super(s);
  }
}
