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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.config.Preferences;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;

class CommonStartupTest {

  @Test
  void startRunsItsStepsOnceAndAsksForALicence() throws Exception {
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
    // no licence and no trial yet: the licence notifier asks to activate a trial
    for (int i = 0; i < 100 && balloons.isEmpty(); i++) Thread.sleep(100);
    assertTrue(balloons.contains("Get started with JRebel"), balloons::toString);
  }
}
