/*
 * Builds the report for an Activate event. It uses the shared StatisticsMessage values, the stored
 * registered-via preference when it is not blank, and caller-supplied extra properties. It then
 * marks native-agent as removed so that key is filtered from every property view.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage {

  public static final String REGISTERED_VIA_KEY = "registered-via";

  public static ReportMessage create(SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Preferences preferences, MetricsStatistics statistics,
      Map<String, Object> additionalProperties) {
    ReportMessage values = new ReportMessage(MessageType.Activate, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);

    String registeredVia = preferences.get(REGISTERED_VIA_KEY);
    if (!MessageHelper.isBlank(registeredVia)) {
      values.add(REGISTERED_VIA_KEY, registeredVia);
    }
    // Extra entries are added last and override earlier keys. Null values are skipped and leave
    // any earlier value in place. The map itself must not be null, since it is iterated directly.
    for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
      values.addIfNotNull(entry.getKey(), entry.getValue());
    }
    values.remove("native-agent");
    return values;
  }
}
