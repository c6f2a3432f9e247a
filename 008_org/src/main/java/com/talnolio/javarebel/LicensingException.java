package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * A licence that can't be used, with the reason shown to the user.
 */
public class LicensingException extends Exception {

  public LicensingException(String message) {
    super(message);
  }

  public LicensingException(String message, Throwable cause) {
    super(message, cause);
  }

  public LicensingMessage getLicensingMessage() {
    return new LicensingMessage(getMessage());
  }
}
