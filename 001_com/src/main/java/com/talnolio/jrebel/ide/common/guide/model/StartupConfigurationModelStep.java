package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

/**
 * Detects that startup configuration exists, and provides a mechanism to mark the step complete manually if not.
 */
class StartupConfigurationModelStep extends GuideModelStep {

  private final StepCompleteNotificationListener listener;
  private final SetupGuideMessenger messenger;

  StartupConfigurationModelStep(SetupGuideMessenger messenger) {
    super(Step.STARTUP_CONFIGURATION, "Startup configuration", "configuration.startup", true);
    this.messenger = messenger;
    // The listener is bound to STARTED_CALLBACK notifications for this step, with
    // messenger.startupConfDetected passed as its callback.
    listener = new StepCompleteNotificationListener(IDENotifications.IDENotificationType.STARTED_CALLBACK, Step.STARTUP_CONFIGURATION, messenger::startupConfDetected);
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {

    // If already done, there is no need to register the listener.
    if (getState() == StepState.DONE) {
      return;
    }

    GlobalNotificationsHandler.getInstance().addListener(listener);
  }

  @Override
  StepCompletionTask onDone() {
    // onDone can run after setupListeners returned early, so this may remove a listener that was
    // never added.
    GlobalNotificationsHandler.getInstance().removeListener(listener);
    return StepCompletionTask.stepsToUnlock(Step.RELOAD);
  }

  @Override
  boolean canBeUnlocked(Map<Step, GuideModelStep> modelStepMap) {
    // Unlocks only once ACTIVATE is done. The map must contain ACTIVATE, or get returns null and
    // this throws NullPointerException.
    return modelStepMap.get(Step.ACTIVATE).getState() == StepState.DONE;
  }

  /**
   * Mark this step completed even though the notification callback has not been seen by the IDE plugin.
   */
  @Override
  public void markCompleted() {
    GuideModel.getInstance().markDone(getStep());
    // Manual completion is reported separately from automatic detection.
    messenger.startupConfMarkedComplete();
  }
}
