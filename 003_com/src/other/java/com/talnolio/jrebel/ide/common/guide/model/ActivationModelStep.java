/*
 * Handles the guide's first step, which tracks whether a valid license is present. setupListeners
 * registers with the license Watcher, and each status change goes through
 * onLicensingStatusChanged. That method reports state transitions through the StepUpdateListener
 * it was given (GuideModel passes its updateAndNotify) and then sends the matching event to the
 * shared messenger. Completing this step unlocks the project and startup configuration steps.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Map;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

class ActivationModelStep extends GuideModelStep {
  private static final Log log = Log.getInstance(ActivationModelStep.class);
  private final SetupGuideMessenger messenger;

  ActivationModelStep(SetupGuideMessenger messenger) {
    super(GuideModel.Step.ACTIVATE, "Activate JRebel", "activate", false);
    this.messenger = messenger;
  }

  @Override
  void setupListeners(StepUpdateListener stepUpdateListener) {
    Watcher.listenForRealLicenseStatus(status -> onLicensingStatusChanged(this, stepUpdateListener, status));
  }

  @Override
  StepCompletionTask onDone() {
    // GuideModel unlocks each listed step only if it is still LOCKED and its own canBeUnlocked
    // agrees.
    return StepCompletionTask.stepsToUnlock(GuideModel.Step.PROJECT_CONFIGURATION,
        GuideModel.Step.STARTUP_CONFIGURATION);
  }

  @Override
  boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap) {
    // Activation step is the first step, it can't depend on anything
    return true;
  }

  @Override
  public String getErrorText() {
    return "Valid JRebel license not found.";
  }


  /**
   * Only two transitions happen here. A DONE step moves to ERROR when the status reports an error,
   * and a step in any other state moves to DONE when the status is valid. For example, an ERROR
   * step whose license becomes valid returns to DONE, while a status that is neither valid nor in
   * error changes nothing. The messenger event fires only after the listener has applied the
   * update.
   */
  static void onLicensingStatusChanged(ActivationModelStep step, StepUpdateListener stepUpdateListener, LicensingStatus status) {
    GuideModel.StepState currentState = step.getState();
    log.info("New licensing status {}", status);
    if (currentState == GuideModel.StepState.DONE) {
      if (status.hasError()) {
        stepUpdateListener.updateStep(step.getStep(), GuideModel.StepState.ERROR);
        step.messenger.activationLost();
      }
    } else {
      if (status.isValid()) {
        stepUpdateListener.updateStep(step.getStep(), GuideModel.StepState.DONE);
        step.messenger.activationCompleted();
      }
    }
  }
}
