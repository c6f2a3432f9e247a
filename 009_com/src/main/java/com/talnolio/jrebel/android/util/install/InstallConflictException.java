/*
 * Turns the text of a failed install into an InstallConflictException with a readable message, or
 * returns quietly when no conflict is recognised. The static throwIfConflict takes the code
 * between "Failure [" and the next "]". An exact provider or permission code gives a fixed
 * message. A duplicate-permission code followed by perm= and pkg= details gives a message that
 * names both. Any other output, including null or text with no "Failure [", throws nothing. The
 * constructor is private, so this method is the only way to create the exception.
 */
package com.talnolio.jrebel.android.util.install;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallConflictException extends RuntimeException {

  private static final Logger logger = LoggerFactory.getLogger(InstallConflictException.class);

  private InstallConflictException(String message) {
    super(message);
  }

  public static void throwIfConflict(String adbOutput) {
    // Returns null when either marker is missing or adbOutput is null, and that ends the check.
    String error = StringUtils.substringBetween(adbOutput, "Failure [", "]");
    if (error == null) {
      return;
    }
    if (error.equals("INSTALL_FAILED_CONFLICTING_PROVIDER")) {
      throw new InstallConflictException(
          "One of the application content providers conflicts with existing application on the device.\n" +
          "Please uninstall that application or rename the content provider.");
    }
    if (error.equals("INSTALL_FAILED_DUPLICATE_PERMISSION")) {
      throw new InstallConflictException(
          "One of the application permissions conflicts with existing application on the device.\n" +
          "Please uninstall that application or rename the permission.");
    }

    // Example: "Failure [INSTALL_FAILED_DUPLICATE_PERMISSION perm=a.b pkg=c.d]" matches neither
    // exact code, and the details become "perm=a.b pkg=c.d". When the prefix is absent,
    // substringAfter returns "", so the method returns.
    String detailsPrefix = "INSTALL_FAILED_DUPLICATE_PERMISSION ";
    String details = StringUtils.substringAfter(error, detailsPrefix);
    if (details.isEmpty()) {
      return;
    }
    // Commons Lang split treats adjacent spaces as one separator, so extra spacing still gives two
    // parts.
    String[] parts = StringUtils.split(details, ' ');
    // Details of any other shape are not reported as a conflict.
    if (parts.length != 2 || !parts[0].startsWith("perm=") || !parts[1].startsWith("pkg=")) {
      return;
    }
    String perm = parts[0].substring("perm=".length());
    String pkg = parts[1].substring("pkg=".length());
    logger.debug("Found permission: {} application Id: {}", perm, pkg);
    throw new InstallConflictException("Permission " + perm + " is also used by an existing application (" + pkg + ").\n" +
        "Please uninstall that application or rename the permission.");
  }
}
