package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * A licence that can't be used, with the reason shown to the user.
 */
public class LicensingException extends Exception {

  private final LicensingMessage licensingMessage;

  public LicensingException(String message) {
    super(message);
    this.licensingMessage = null;
  }

  public LicensingException(LicensingMessage message) {
    this(message, null);
  }

  public LicensingException(LicensingMessage message, Throwable cause) {
    super(message.getText(), cause);
    this.licensingMessage = message;
  }

  public LicensingException(String message, Throwable cause) {
    super(message, cause);
    this.licensingMessage = null;
  }

  public LicensingMessage getLicensingMessage() {
    return licensingMessage != null ? licensingMessage : new LicensingMessage(getMessage());
  }
}
