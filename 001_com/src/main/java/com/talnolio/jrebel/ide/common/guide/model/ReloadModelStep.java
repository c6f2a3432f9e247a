/*
 * Models the final step, completed by a code reload. One listener is built for RELOAD_CALLBACK
 * notifications and reports the reload plus the COMPLETED overall state to the messenger, and
 * successful sync operations are forwarded to it too. Both registrations happen only while the
 * step isn't DONE. onDone removes them and asks the model to mark project and startup
 * configuration DONE. The step unlocks only when both configuration steps are DONE.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.remoting.listener.SyncOperationSuccessListener;

import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

class ReloadModelStep extends GuideModelStep {

    private final StepCompleteNotificationListener listener;
    private final SyncOperationSuccessListener syncListener;

    ReloadModelStep(SetupGuideMessenger messenger) {
        super(GuideModel.Step.RELOAD, "Reload your code", "reload", false);
        listener = new StepCompleteNotificationListener(
                IDENotifications.IDENotificationType.RELOAD_CALLBACK,
                GuideModel.Step.RELOAD,
                () -> {
                    messenger.reloadDetected();
                    messenger.setGuideState(SetupGuideMessenger.OverallState.COMPLETED);
                }
        );
        // Ignores the sync data and calls listener.run(), so a successful sync goes through the
        // same listener as a reload notification.
        syncListener = data -> listener.run();
    }

    @Override
    void setupListeners(StepUpdateListener stepUpdateListener) {
        if (getState() == GuideModel.StepState.DONE) {
            return;
        }

        GlobalNotificationsHandler.getInstance().addListener(listener);
        IdeRemoting.getInstance().getSyncCompletion().addListener(syncListener);
    }

    @Override
    StepCompletionTask onDone() {
        // Both the notification listener and the sync listener must be removed, since either one
        // could otherwise keep firing after completion.
        GlobalNotificationsHandler.getInstance().removeListener(listener);
        IdeRemoting.getInstance().getSyncCompletion().removeListener(syncListener);

        return StepCompletionTask.stepsToComplete(
                GuideModel.Step.PROJECT_CONFIGURATION,
                GuideModel.Step.STARTUP_CONFIGURATION
        );
    }

    @Override
    boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap) {
        return modelStepMap.get(GuideModel.Step.STARTUP_CONFIGURATION).getState() == GuideModel.StepState.DONE &&
               modelStepMap.get(GuideModel.Step.PROJECT_CONFIGURATION).getState() == GuideModel.StepState.DONE;
    }

}
