/*
 * Rebuilds license-server response text by joining fields with semicolons. It covers a negative
 * answer, a positive answer with a validity range, or an existing response followed by its
 * signature. Each result is trace-logged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class ServerResponseBuilder {
  private final static LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final static String separator = ";";

  /**
   * Field order is fullname, email, uid, then "false": fullname "N", email "E" and uid "7" give
   * "N;E;7;false". A null value appears as "null".
   */
  static String buildFalseResponse(final String uid, final String fullname, final String email) {
    final String falseValue = Boolean.FALSE.toString();
    final StringBuilder result = new StringBuilder();
    result.append(fullname);
    result.append(separator);
    result.append(email);
    result.append(separator);
    result.append(uid);
    result.append(separator);
    result.append(falseValue);

    final String response = result.toString();
    logger.trace("Reconstructed server response: '{}'", response);

    return response;
  }

  /**
   * Same order plus "true" and the two dates as decimal longs: adding from 1 and to 2 gives
   * "N;E;7;true;1;2".
   */
  static String buildTrueResponse(final String uid, final Long fromDate, final Long toDate, final String fullname, final String email) {
    final String trueValue = Boolean.TRUE.toString();
    final StringBuilder result = new StringBuilder();
    result.append(fullname);
    result.append(separator);
    result.append(email);
    result.append(separator);
    result.append(uid);
    result.append(separator);
    result.append(trueValue);
    result.append(separator);
    result.append(toLongString(fromDate));
    result.append(separator);
    result.append(toLongString(toDate));

    final String response = result.toString();
    logger.trace("Reconstructed server response: '{}'", response);

    return response;
  }

  static String buildResponse(final String serverResponse, final String signature) {
    final StringBuilder result = new StringBuilder();
    result.append(serverResponse);
    result.append(separator);
    // The signature is the last field: "N;E;7;false" with signature "S" gives "N;E;7;false;S".
    result.append(signature);
    
    final String response = result.toString();
    logger.trace("Reconstructed server response: '{}'", response);
    
    return response;
  }

  /**
   * String.valueOf on a null Long yields "null" rather than throwing.
   */
  private static String toLongString(Long value) {
    return String.valueOf(value);
  }
}
