/*
 * Builds the Activate report. It starts a message for the license, fills it with license/JVM
 * values, system properties, usage statistics and setup-guide values through StatisticsMessage,
 * and then adds the stored registration source and the caller's extra properties.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ActivateMessage {

    public static final String REGISTERED_VIA_KEY = "registered-via";

    public static ReportMessage create(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata prop,
            Preferences preferences, MetricsStatistics statistics, Map<String, Object> props) {

        ReportMessage values = new ReportMessage(MessageType.Activate, info);

        StatisticsMessage.licenceAndJvmValues(values, userMetadata, prop, preferences);
        StatisticsMessage.systemPropertyValues(values);
        StatisticsMessage.statisticsValues(values, statistics);
        StatisticsMessage.setupGuideValues(values, preferences);

        // Read from the same preferences used above; a blank or missing value is left out of the
        // message.
        String registeredVia = preferences.get(REGISTERED_VIA_KEY);
        if (!MessageHelper.isBlank(registeredVia)) {
            values.add(REGISTERED_VIA_KEY, registeredVia);
        }

        // Caller-supplied entries are applied after all computed values, and null values are
        // skipped.
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            values.addIfNotNull(entry.getKey(), entry.getValue());
        }

        // systemPropertyValues always adds native-agent. Removing it last keeps it out of
        // activation messages, even when the caller's map supplied it.
        values.remove("native-agent");
        return values;
    }
}
