package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * Where a licence server activation stands: the licensing fault code and its message.
 */
public final class ActivationStatus {

  private static final int PENDING = 12;
  private static final int CONFIRMED = 13;
  private static final int TIMED_OUT = 14;
  private static final int CONFIRMATION_EMAIL_FAILED = 15;
  private static final int ACTIVATED = 16;

  private final int faultCode;
  private final LicensingMessage message;

  public ActivationStatus(int faultCode, LicensingMessage message) {
    this.faultCode = faultCode;
    this.message = message;
  }

  public int getFaultCode() {
    return faultCode;
  }

  public LicensingMessage getMessage() {
    return message;
  }

  public boolean isPending() {
    return faultCode == PENDING;
  }

  public boolean isConfirmed() {
    return faultCode == CONFIRMED;
  }

  public boolean isTimeout() {
    return faultCode == TIMED_OUT;
  }

  public boolean isConfirmationEmailFailed() {
    return faultCode == CONFIRMATION_EMAIL_FAILED;
  }

  public boolean isActivated() {
    return faultCode == ACTIVATED;
  }

  @Override
  public String toString() {
    return "ActivationStatus[" + faultCode + (message != null ? ": " + message.getText() : "") + "]";
  }
}
