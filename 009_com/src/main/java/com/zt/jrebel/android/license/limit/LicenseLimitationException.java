package com.zt.jrebel.android.license.limit;

import com.zt.jrebel.android.license.LicenseException;

/**
 * License error whose message joins s and details with a newline; details is also kept on its own.
 */
public class LicenseLimitationException extends LicenseException {
  public final String details;

  public LicenseLimitationException(String s, String details) {
    super(s + "\n" + details);
    this.details = details;
  }
}
