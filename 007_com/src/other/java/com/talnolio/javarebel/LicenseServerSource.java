/*
 * Obtains a license from a configured license server by renewing a lease through LeaseManager and
 * converting it with LicenseParser, and returns null when no server is configured. Any failure
 * becomes a ServerException handed to LicenseErrorHandler, and whatever that handler returns is
 * used in place of a license.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigLocations;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

public final class LicenseServerSource implements LicenseSource2 {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");

  @Override
  public final License resolve() {
    if (!isLicenseServerConfigured()) {
      return null;
    }

    log.info("Trying licenseServer licensing");
    try {
      Lease lease = LeaseManager.getInstance().renew();
      return LicenseParser.fromLease(lease);
    } catch (Licensing.ActivationException ae) {
      return errorLicense(new ServerException(ae.getErrorMessage(), ae));
    } catch (ServerException e) {
      return errorLicense(e);
    } catch (Exception ex) {
      log.error(new String(ObjectCodec.decodeBase64("RXhjZXB0aW9uIG9jY3VycmVkIHdoaWxlIGluaXRpYWxpemluZyBsaWNlbnNlIHNlcnZlciBsaWNlbnNpbmc6IA==")) + describeThrowable(ex));
      Throwable cause = ex;
      // Walks the whole cause chain, logging each level's message or class name so that nested
      // failures are visible in the log.
      while ((cause = cause.getCause()) != null) {
        log.error("Cause: " + describeThrowable(cause));
      }
      // Other exceptions are wrapped with their own message so that the error handler only ever
      // receives a ServerException.
      return errorLicense(new ServerException(new LicensingMessage(ex.getMessage()), ex));
    }
  }

  private static String describeThrowable(Throwable t) {
    // Falls back to the class name when the message is null, so a log line from this method never
    // reads just "null".
    if (t.getMessage() != null) {
      return t.getMessage();
    } else {
      return t.getClass().getName();
    }
  }

  public static boolean isLicenseServerConfigured() {
    if (ConfigLocations.getLicenseServer() != null) {
      return true;
    } else {
      return false;
    }
  }

  private static License errorLicense(ServerException e) {
    return new LicenseErrorHandler().handle(e);
  }
}
