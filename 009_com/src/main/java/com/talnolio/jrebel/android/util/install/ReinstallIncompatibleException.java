/*
 * Checks the text of a failed install for error codes from a fixed set, and throws when one is
 * found. throwIfIncompatible takes the code between "Failure [" and "]". It throws with that code
 * as the message only when the code exactly equals a set member. The private constructor keeps
 * creation inside this check.
 */
package com.talnolio.jrebel.android.util.install;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReinstallIncompatibleException extends PackageManagerFailure {

  private static final Logger logger = LoggerFactory.getLogger(ReinstallIncompatibleException.class);

  /**
   * Built once and only read afterwards, so matching is a plain hash lookup.
   */
  private static final Set<String> incompatibleErrors = new HashSet<String>(Arrays.asList(
      "INSTALL_FAILED_DEXOPT",
      "INSTALL_FAILED_INTERNAL_ERROR",
      "INSTALL_FAILED_UPDATE_INCOMPATIBLE",
      "INSTALL_FAILED_VERSION_DOWNGRADE",
      "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES"
  ));

  private ReinstallIncompatibleException(String errorCode) {
    super(errorCode);
  }

  public static void throwIfIncompatible(String adbOutput) {
    String errorCode = StringUtils.substringBetween(adbOutput, "Failure [", "]");
    if (errorCode == null) {
      return;
    }
    // The match is exact, so "INSTALL_FAILED_VERSION_DOWNGRADE" throws, while a code with trailing
    // details after it does not match.
    boolean matchIncompatibleError = incompatibleErrors.contains(errorCode);
    logger.debug("Match {}: {}", errorCode, matchIncompatibleError);
    if (matchIncompatibleError) {
      throw new ReinstallIncompatibleException(errorCode);
    }
  }

}
