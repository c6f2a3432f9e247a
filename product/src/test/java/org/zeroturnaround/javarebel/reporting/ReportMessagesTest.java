package org.zeroturnaround.javarebel.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.preferences.InMemoryPreferences;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MetricsSDKLicenseInfoWrapper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.stats.NopMetricsStatistics;

class ReportMessagesTest {

  private final Preferences preferences = new InMemoryPreferences();

  @Test
  void anActivateMessageCarriesLicenceJvmAndExtraPropertiesAndPersonalDataOnlyWithConsent() {
    ReportMessage message = activate();
    assertEquals("guid-1", message.getProperties().get("guid"));
    assertEquals(System.getProperty("java.version"), message.getProperties().get("jvm.version"));
    assertEquals("IU", message.getProperties().get("ide-product"));
    assertEquals("yes", message.getProperties().get("registered-via-test"));
    assertFalse(message.getProperties().containsKey("native-agent"));
    assertFalse(message.getIdentifyProperties().containsKey("$email"));

    preferences.putBoolean("reporting.consent", true);
    message = activate();
    assertEquals("dev@example.com", message.getIdentifyProperties().get("$email"));
    assertFalse(message.getTrackProperties().containsKey("$email"));
  }

  @Test
  void theMessageTypeSaysPerLicenceWhetherAMessageIsTrackedOrOnlyIdentifies() {
    ILicensing.SDKLicenseInfo full = new MetricsSDKLicenseInfoWrapper(MetricsSendingTest.licence(LicenseType.FULL));
    ILicensing.SDKLicenseInfo eval = new MetricsSDKLicenseInfoWrapper(MetricsSendingTest.licence(LicenseType.EVALUATION));
    assertTrue(MessageType.Activate.shouldTrack(full, preferences));
    assertFalse(MessageType.Activate.shouldTrack(full, preferences)); // once for a paid licence
    assertTrue(MessageType.Activate.shouldTrack(eval, preferences)); // always for an evaluation
    assertFalse(MessageType.IdentifyOnly.shouldTrack(full, preferences));
    assertTrue(MessageType.IdentifyOnly.shouldIdentify(full));
    assertFalse(MessageType.IdeNotifications.shouldIdentify(full));
    assertFalse(MessageType.Stats.shouldIdentify(null));
  }

  private ReportMessage activate() {
    return ActivateMessage.create(MetricsSendingTest.licence(LicenseType.FULL), new UserMetadata("dev", "intellij", "IU", "2024.1", "1.0"),
        new JRebelMetadata("2024.1.0", "2024.1.0", "info", "java"), preferences, new NopMetricsStatistics(),
        Collections.<String, Object>singletonMap("registered-via-test", "yes"));
  }
}
