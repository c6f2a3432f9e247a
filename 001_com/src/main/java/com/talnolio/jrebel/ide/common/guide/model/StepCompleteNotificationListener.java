package com.talnolio.jrebel.ide.common.guide.model;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;

/**
 * Marks a step of the guide done when the agent sends the notification that shows it, and tells the messenger.
 */
class StepCompleteNotificationListener implements NotificationListener {

  private final IDENotifications.IDENotificationType type;
  private final GuideModel.Step step;
  private final Runnable onComplete;

  StepCompleteNotificationListener(IDENotifications.IDENotificationType type, GuideModel.Step step, Runnable onComplete) {
    this.type = type;
    this.step = step;
    this.onComplete = onComplete;
  }

  @Override
  public IDENotifications.IDENotificationType type() {
    return type;
  }

  @Override
  public void run() {
    if (GuideModel.getInstance().getStepState(step) == GuideModel.StepState.DONE) {
      return;
    }
    GuideModel.getInstance().markDone(step);
    onComplete.run();
  }
}
