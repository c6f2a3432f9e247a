package org.zeroturnaround.jrebel.ide.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.jdev.JDeveloperInstall;
import com.talnolio.jrebel.ide.jdev.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.ide.jdev.preferences.AgentSelection;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.config.Preferences;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;

class CommonStartupTest {

  @Test
  void startRunsItsStepsOnceAndItsLicenceNotifierAsksForALicence() throws Exception {
    List<String> steps = new ArrayList<>();
    List<String> balloons = new CopyOnWriteArrayList<>();
    IdeInstance ide = JDeveloperInstall.create();
    CommonStartup startup = new CommonStartup() {
      protected IdeInstance createAndGetIdeInstance() {
        steps.add("ide");
        return ide;
      }

      protected void initJvmCache() {
      }

      protected UserNotificationRenderer getUserNotificationRenderer() {
        return (source, notification) -> balloons.add(notification.getMessage(false));
      }

      protected void initJRebelClientAdapter() {
        JDeveloperClientAdapter.init();
      }

      protected void initIdeStatsSending() {
        steps.add("stats");
      }

      protected void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback) {
      }

      protected PluginLatestVersionProvider getPluginLatestVersionProvider() {
        return () -> null;
      }

      protected void startupComplete() {
        steps.add("complete");
      }
    };
    RebelIdePreferences.getInstance(Preferences.getPreferences()).setAgentSelection(AgentSelection.OTHER);
    startup.start();
    startup.start();

    assertEquals(List.of("ide", "stats", "complete"), steps);
    assertSame(ide, IdeInstance.getInstance());
    assertEquals("external", PreferencesWrapper.getInstance().getStringPref("ide.agent.source", "").getValue());
    assertNotNull(JRebelClientSettings.getFirstInstallTimestamp());
    // the started licence notifier: a trial that ended asks for a licence
    Screens.waitForLicensingStatus();
    LicensingStatus previous = Watcher.getLastLicensingStatus();
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DATE, -1);
    try {
      Watcher.gotSomeLicensingStatus(new LicensingStatus(new SDKLicenseInfoImpl.Builder()
          .licenseType(LicenseType.EVALUATION).validUntil(yesterday).build()));
      assertTrue(Screens.waitFor(() -> balloons.contains("JRebel trial has ended")), balloons::toString);
    } finally {
      Watcher.gotSomeLicensingStatus(previous);
    }
  }
}
