/*
 * Models the automatic-compilation step, which GuideModel creates only for IntelliJ with
 * autocompile support. It has no event source, so it becomes DONE only when the user marks it
 * complete. It unlocks once ACTIVATE is DONE, and completing it asks the model to unlock RELOAD.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;

public class AutoCompilationModelStep extends GuideModelStep {
    private static final Log log = Log.getInstance(AutoCompilationModelStep.class);

    private final SetupGuideMessenger messenger;

    public AutoCompilationModelStep(SetupGuideMessenger messenger) {
        super(GuideModel.Step.INTELLIJ_AUTOCOMPILE, "Automatic compilation", "configuration.autocompile", true);
        this.messenger = messenger;
    }

    @Override
    void setupListeners(StepUpdateListener stepUpdateListener) {
        // no notifications will be received for this step, can only be marked as complete manually
    }

    @Override
    StepCompletionTask onDone() {
        return StepCompletionTask.stepsToUnlock(GuideModel.Step.RELOAD);
    }

    @Override
    boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap) {
        return modelStepMap.get(GuideModel.Step.ACTIVATE).getState() == GuideModel.StepState.DONE;
    }

    @Override
    public void markCompleted() {
        log.info("Autocompile marking as completed");
        GuideModel.getInstance().markDone(getStep());
    }
}
