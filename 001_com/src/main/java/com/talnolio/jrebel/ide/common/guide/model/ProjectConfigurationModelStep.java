/*
 * Models the project-configuration step. It becomes DONE either through a listener built for
 * CONFIGURED_CALLBACK notifications with messenger::projectConfDetected, or when the user marks it
 * complete. The listener sits on the global notifications handler only while the step isn't DONE
 * and is removed in onDone, which also asks to unlock RELOAD. The step unlocks once ACTIVATE is
 * DONE.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

class ProjectConfigurationModelStep extends GuideModelStep {

    private final StepCompleteNotificationListener listener;
    private final SetupGuideMessenger messenger;

    ProjectConfigurationModelStep(SetupGuideMessenger messenger) {
        super(GuideModel.Step.PROJECT_CONFIGURATION, "Project configuration", "configuration.project", true);
        this.messenger = messenger;
        listener = new StepCompleteNotificationListener(
                IDENotifications.IDENotificationType.CONFIGURED_CALLBACK,
                GuideModel.Step.PROJECT_CONFIGURATION,
                messenger::projectConfDetected
        );
    }

    @Override
    void setupListeners(StepUpdateListener stepUpdateListener) {
        // States are restored before setupListeners runs, so a step already done at startup never
        // registers.
        if (getState() == GuideModel.StepState.DONE) {
            return;
        }

        GlobalNotificationsHandler.getInstance().addListener(listener);
    }

    @Override
    StepCompletionTask onDone() {
        GlobalNotificationsHandler.getInstance().removeListener(listener);
        return StepCompletionTask.stepsToUnlock(GuideModel.Step.RELOAD);
    }

    @Override
    boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap) {
        return modelStepMap.get(GuideModel.Step.ACTIVATE).getState() == GuideModel.StepState.DONE;
    }

    @Override
    public void markCompleted() {
        // markDone runs onDone, saving and notification before the messenger records the manual
        // completion.
        GuideModel.getInstance().markDone(getStep());
        messenger.projectConfMarkedComplete();
    }

}
