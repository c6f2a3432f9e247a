package com.talnolio.jrebel.ide.common.guide.model;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.ACTIVATE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.PROJECT_CONFIGURATION;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.RELOAD;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step.STARTUP_CONFIGURATION;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.AVAILABLE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.DONE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.LOCKED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

class GuideModelTest {

  @Test
  void agentCallbacksMoveTheGuideWhileActivationWaitsForALicence() throws Exception {
    // a new user: no reloads yet, no guide state saved
    new File(RebelFileLayout.getPreferredMetaDataDir(), "stats.bin").delete();
    MetricsStatisticsProvider.close();
    for (String step : new String[] { "activate", "configuration.project", "configuration.startup", "reload" }) {
      PreferencesWrapper.getInstance().getPrefs().remove("ide.setup.guide.step." + step);
    }
    GuideModel model = GuideModel.getInstance();
    assertEquals(AVAILABLE, model.getStepState(ACTIVATE));
    assertEquals(LOCKED, model.getStepState(RELOAD));

    send(IDENotificationType.CONFIGURED_CALLBACK);
    send(IDENotificationType.STARTED_CALLBACK);
    for (int i = 0; i < 100 && model.getStepState(RELOAD) != AVAILABLE; i++) Thread.sleep(50);
    assertEquals(DONE, model.getStepState(PROJECT_CONFIGURATION));
    assertEquals(DONE, model.getStepState(STARTUP_CONFIGURATION));
    assertEquals(AVAILABLE, model.getStepState(RELOAD));

    send(IDENotificationType.RELOAD_CALLBACK);
    for (int i = 0; i < 100 && model.getStepState(RELOAD) != DONE; i++) Thread.sleep(50);
    assertEquals(DONE, model.getStepState(RELOAD));
    assertEquals(AVAILABLE, model.getStepState(ACTIVATE));
    assertFalse(model.isGuideCompleted());
  }

  private static void send(IDENotificationType type) {
    GlobalNotificationsHandler.getInstance().handle(new NotificationMessage(null, null, null, type.name, type.subtype), "test");
  }
}
