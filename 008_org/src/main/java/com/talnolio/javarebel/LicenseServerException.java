package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The licence server's answer that the activation waits for the user (a managed licence pending confirmation).
 */
public class LicenseServerException extends Licensing.ActivationException {

  public LicenseServerException(int faultCode, LicensingMessage message) {
    super(faultCode, null, message);
  }
}
