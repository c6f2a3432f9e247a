package org.zeroturnaround.javarebel.reporting.util;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * The user's answer to personal reporting ("reporting.consent") and the properties that need it.
 */
public class MetricsConsentUtil {

  private static final List<String> PERSONAL_PROPERTIES = Arrays.asList("$username", "$email", "order-uid", "$first_name",
      "$last_name", "zero-ids", "account.id", "organization", "license-server-guid", "license.uid", "license.valid-from",
      "license.valid-until");

  public static boolean hasGivenConsent(ReadOnlyPreferences preferences) {
    return preferences.getBoolean("reporting.consent", false);
  }

  public static void removePersonalLicenseInformation(ReportMessage message) {
    for (String key : PERSONAL_PROPERTIES) {
      message.remove(key);
    }
  }
}
