package com.talnolio.jrebel.ide.common.guide.model;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Each step starts LOCKED. GuideModel persists its state under "ide.setup.guide.step." plus the
 * constructor's suffix.
 */
public abstract class GuideModelStep {
    private final GuideModel.Step step;
    private final String uiName;
    private final boolean canMarkAsComplete;
    private final String prefsName;
    private GuideModel.StepState state = GuideModel.StepState.LOCKED;

    GuideModelStep(GuideModel.Step step, String uiName, String prefsSuffix, boolean canMarkAsComplete) {
        this.step = step;
        this.uiName = uiName;
        this.canMarkAsComplete = canMarkAsComplete;
        this.prefsName = "ide.setup.guide.step." + prefsSuffix;
    }

    /**
     * Sets up any listeners to be notified about step state changes
     */
    abstract void setupListeners(StepUpdateListener stepUpdateListener);

    /**
     * Removes listeners and does other cleanup tasks
     *
     * @return steps that need to be marked complete/unlocked
     */
    abstract StepCompletionTask onDone();

    /**
     * Called only while the step is LOCKED, with the full step map. A step absent from the map
     * looks up as null.
     */
    abstract boolean canBeUnlocked(Map<GuideModel.Step, GuideModelStep> modelStepMap);

    public void clickedOn() {
        GuideModel.getInstance().clickedOn(step);
    }

    /**
     * A step offering manual completion must override this; the base throws IllegalStateException.
     */
    public void markCompleted() {
        throw new IllegalStateException("not implemented");
    }

    /**
     * Text describing the step's error, or null if there is none
     */
    @Nullable
    public String getErrorText() {
        return null;
    }

    /**
     * Plain field write: no listener is notified and nothing is saved. GuideModel.updateAndNotify
     * does both.
     */
    public void setState(GuideModel.StepState state) {
        this.state = state;
    }

    public GuideModel.StepState getState() {
        return state;
    }

    public GuideModel.Step getStep() {
        return step;
    }

    public String getUiName() {
        return uiName;
    }

    public boolean isCanMarkAsComplete() {
        return canMarkAsComplete;
    }

    public String getPrefsName() {
        return prefsName;
    }

    interface StepUpdateListener {
        void updateStep(GuideModel.Step step, GuideModel.StepState state);
    }

}
