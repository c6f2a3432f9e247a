/*
 * Tracks the license-activation step of the setup guide. A callback on real license status updates
 * reports DONE when a valid status arrives, or ERROR when an already-done step sees an error
 * status, through the model's update callback and the messenger. Once DONE, it asks for the
 * project, startup and autocompile steps to be unlocked. It can always be unlocked, so the model
 * opens it first.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Map;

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

        // Registered whatever the current state is, so a DONE step keeps watching and can drop to
        // ERROR if the license later reports an error.
        Watcher.listenForRealLicenseStatus(status -> {
            GuideModel.StepState currentState = getState();
            log.info("New licensing status {}", status);
            if (currentState == GuideModel.StepState.DONE) {
                if (status.hasError()) {
                    stepUpdateListener.updateStep(getStep(), GuideModel.StepState.ERROR);
                    messenger.activationLost();
                }
            } else {
                // This branch covers LOCKED, AVAILABLE and ERROR, so a valid status also brings a
                // step that lost activation back to DONE.
                if (status.isValid()) {
                    stepUpdateListener.updateStep(getStep(), GuideModel.StepState.DONE);
                    messenger.activationCompleted();
                }
            }
        });
    }

    @Override
    StepCompletionTask onDone() {
        return StepCompletionTask.stepsToUnlock(
                GuideModel.Step.PROJECT_CONFIGURATION,
                GuideModel.Step.STARTUP_CONFIGURATION,
                GuideModel.Step.INTELLIJ_AUTOCOMPILE
        );
    }

    @Override
    boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap) {
        return true;
    }

    @Override
    public String getErrorText() {
        return "Valid JRebel license not found.";
    }

}
