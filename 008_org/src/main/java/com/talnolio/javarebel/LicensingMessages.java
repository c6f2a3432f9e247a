package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The text shown for a licence server status code.
 */
final class LicensingMessages {

  static LicensingMessage create(String statusCode, String statusMessage, String parameter) {
    String text;
    if (statusMessage != null && !statusMessage.isEmpty()) text = statusMessage;
    else if ("INVALID_EMAIL".equals(statusCode)) text = "Invalid e-mail address.";
    else if ("INVALID_CREDENTIALS".equals(statusCode)) text = "Invalid license server URL.";
    else if ("REBEL_CLIENT_PENDING".equals(statusCode)) text = "Activation pending: confirm the e-mail sent to";
    else if ("REBEL_USER_BLOCKED".equals(statusCode)) text = "Your account is blocked on the license server.";
    else if ("OFFLINE_LEASES_FORBIDDEN".equals(statusCode)) text = "Offline seats are not allowed by the license server.";
    else text = "License server error: " + statusCode;
    return new LicensingMessage(text, null, parameter);
  }
}
