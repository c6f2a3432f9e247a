/*
 * Holds the single setup-guide state machine: an ordered map of step models, each LOCKED,
 * AVAILABLE, DONE or ERROR, plus the step opened in the instructions panel. At construction it
 * restores states from preferences, or marks all DONE once reloads were recorded. It then lets
 * each step register its event listeners with updateAndNotify as callback, and unlocks ACTIVATE.
 * Every state change goes through updateAndNotify, which cascades completion and unlocking through
 * the steps' onDone and canBeUnlocked, saves all states, reselects an opened step and notifies UI
 * listeners.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.AVAILABLE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.DONE;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.ERROR;
import static com.talnolio.jrebel.ide.common.guide.model.GuideModel.StepState.LOCKED;

public class GuideModel {
    private static final Log log = Log.getInstance(GuideModel.class);

    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully
     * constructed model visible to other threads.
     */
    private static volatile GuideModel instance;

    /**
     * Copy-on-write, so listeners may add or remove themselves while notifyListeners iterates.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Step, GuideModelStep> modelSteps;

    private final SetupGuideMessenger messenger = new SetupGuideMessenger();
    /**
     * Null means no step is opened; ensureOneIsOpen fills it after construction and after each
     * update.
     */
    private Step openedStep;

    /**
     * Order matters: states must be restored before ACTIVATE is unlocked, because unlockStep acts
     * only on a LOCKED step, and ensureOneIsOpen needs the final states.
     */
    private GuideModel() {
        modelSteps = createModelStepMap();
        initStepStates();
        unlockStep(Step.ACTIVATE);
        ensureOneIsOpen();
    }

    private Map<Step, GuideModelStep> createModelStepMap() {
        // Insertion order is the guide's order, so the first AVAILABLE or ERROR step in this order
        // is the one ensureOneIsOpen opens.
        Map<Step, GuideModelStep> modelSteps = new LinkedHashMap<>();

        modelSteps.put(Step.ACTIVATE, new ActivationModelStep(messenger));
        modelSteps.put(Step.PROJECT_CONFIGURATION, new ProjectConfigurationModelStep(messenger));
        modelSteps.put(Step.STARTUP_CONFIGURATION, new StartupConfigurationModelStep(messenger));
        // Without this entry, unlockStep and updateAndNotify ignore INTELLIJ_AUTOCOMPILE, so
        // ACTIVATE's request to unlock it does nothing.
        if (isIntelliJWithAutocompile()) {
            modelSteps.put(Step.INTELLIJ_AUTOCOMPILE, new AutoCompilationModelStep(messenger));
        }
        modelSteps.put(Step.RELOAD, new ReloadModelStep(messenger));

        return Collections.unmodifiableMap(modelSteps);
    }

    public static GuideModel getInstance() {
        if (instance == null) {
            synchronized (GuideModel.class) {
                if (instance == null) {
                    instance = new GuideModel();
                }
            }
        }
        return instance;
    }

    public Map<Step, GuideModelStep> getGuideModelSteps() {
        return modelSteps;
    }

    public SetupGuideMessenger getMessenger() {
        return messenger;
    }

    public StepState getStepState(Step step) {
        return modelSteps.get(step).getState();
    }

    /**
     * True while ACTIVATE is neither DONE nor ERROR.
     */
    public boolean isAfterInstallation() {
        StepState stepState = getStepState(Step.ACTIVATE);
        return stepState == StepState.LOCKED || stepState == StepState.AVAILABLE;
    }

    /**
     * Checks whether the step is currently opened in the instructions panel or not
     */
    public boolean isOpened(Step step) {
        return this.openedStep == step;
    }

    /**
     * Returns true if all steps were completed and no step has an error
     */
    private boolean isAllStepsDone() {
        for (Step s : modelSteps.keySet()) {
            StepState state = getStepState(s);
            if (state != DONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if all steps were done specifically (can be misleading if there was an error in one of the steps)
     */
    public boolean isGuideCompleted() {
        for (Step s : modelSteps.keySet()) {
            StepState state = getStepState(s);
            if (state != DONE && state != ERROR) {
                return false;
            }
        }
        return true;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void returnToInstructions() {
        openedStep = null;
        notifyListeners(false);
    }

    /**
     * Clicks on locked steps are ignored; clicking the opened step closes it, clicking another
     * opens it, and listeners get false.
     */
    void clickedOn(Step step) {
        StepState currentState = getStepState(step);
        if (currentState == LOCKED) {
            return;
        }

        if (isOpened(step)) {
            openedStep = null;
        }
        else {
            openedStep = step;
        }
        notifyListeners(false);
    }

    public void markDone(GuideModel.Step step) {
        updateAndNotify(step, DONE);
    }

    /**
     * Steps absent from the map are ignored, which happens for autocompile when it is unsupported.
     */
    final void updateAndNotify(Step step, StepState stepState) {
        if (!modelSteps.containsKey(step)) {
            return;
        }

        // Sampled before the update so the success panel is requested only on the change into
        // all-DONE: RELOAD turning DONE while the rest are DONE gives false before and true after,
        // so true is passed; a repeated DONE later gives true before, so false.
        boolean allFinishedBefore = isAllStepsDone();

        updateStateImpl(step, stepState);

        log.info("Updated the state of step {} to {}", step, stepState);
        saveStatesToPrefs();
        // Runs after updateStateImpl, which may have cleared openedStep for a step that just
        // became DONE, so the next AVAILABLE or ERROR step opens.
        ensureOneIsOpen();
        boolean requestSuccessPanel = !allFinishedBefore && isAllStepsDone();
        notifyListeners(requestSuccessPanel);
    }

    private void updateStateImpl(Step step, StepState stepState) {
        if (!modelSteps.containsKey(step)) {
            return;
        }

        modelSteps.get(step).setState(stepState);

        if (stepState == DONE) {
            // onDone runs on every DONE assignment, even when the step was already DONE, and the
            // step may remove its listeners there.
            final StepCompletionTask stepCompletionTask = modelSteps.get(step).onDone();

            // Cascades completion: RELOAD's task lists PROJECT_CONFIGURATION and
            // STARTUP_CONFIGURATION, which become DONE and run their own onDone; their request to
            // unlock RELOAD then does nothing because RELOAD is already DONE.
            for (Step s : stepCompletionTask.getStepsToComplete()) {
                updateStateImpl(s, DONE);
            }

            // Each unlock succeeds only if that step's canBeUnlocked agrees, e.g. RELOAD waits for
            // both configuration steps.
            for (Step s : stepCompletionTask.getStepsToUnlock()) {
                unlockStep(s);
            }

            if (isOpened(step)) {
                openedStep = null;
            }
        }
    }

    private void unlockStep(Step s) {
        if (!modelSteps.containsKey(s)) {
            return;
        }

        // Only a LOCKED step is promoted to AVAILABLE, so a DONE or ERROR step is never reset by
        // an unlock request.
        if (getStepState(s) == LOCKED && modelSteps.get(s).canBeUnlocked(modelSteps)) {
            updateStateImpl(s, AVAILABLE);
        }
    }

    private void ensureOneIsOpen() {
        if (openedStep != null) {
            return;
        }

        for (Step step : modelSteps.keySet()) {
            StepState state = getStepState(step);
            // ERROR counts too, so a step that fell into error is opened again.
            if (state == AVAILABLE || state == ERROR) {
                openedStep = step;
                break;
            }
        }
    }

    private void notifyListeners(boolean requestSuccessPanel) {
        for (Listener l : listeners) {
            l.dataUpdated(requestSuccessPanel);
        }
    }

    private void saveStatesToPrefs() {
        PreferencesTransaction transaction = new PreferencesTransaction();
        for (GuideModelStep guideModelStep : modelSteps.values()) {
            String stateName = guideModelStep.getState().prefsName;
            String stepKey = guideModelStep.getPrefsName();
            transaction.put(stepKey, stateName);
        }
        // All steps are written in one transaction on each update, not only the changed one.
        PreferencesWrapper.getInstance().getPrefs().run(transaction);
    }

    private void initStepStates() {
        PreferencesSnapshot snapshot = PreferencesWrapper.getInstance().getPrefs().snapshot();

        boolean hasAnyReloads = !MixPanelMetricsUtil.doesNotHaveAnyReloads();
        if (!hasAnyReloads) {
            log.info("No reloads found, initializing setup guide normally");
        }


        Map<GuideModelStep, StepState> initialStateValues = new HashMap<>();
        for (GuideModelStep stepModel : modelSteps.values()) {
            // Once reloads were recorded, every step starts DONE and stored preferences are not
            // read.
            if (hasAnyReloads) {
                initialStateValues.put(stepModel, DONE);
                continue;
            }

            // Missing or unrecognised values become LOCKED through findByPrefName.
            StepState foundStepState = StepState.findByPrefName(snapshot.get(stepModel.getPrefsName()));
            initialStateValues.put(stepModel, foundStepState);
        }

        if (modelSteps.containsKey(Step.INTELLIJ_AUTOCOMPILE)) {
            migrateAutocompileStateIfNeeded(snapshot, initialStateValues);
        }

        // setState is used directly, so no onDone cascade, saving or notification happens while
        // restoring.
        for (GuideModelStep stepModel : modelSteps.values()) {
            StepState state = initialStateValues.get(stepModel);
            stepModel.setState(state);
            logStepState(stepModel, state);
        }

        // Registered only after states are set, because the project and reload steps skip
        // registration when already DONE.
        for (GuideModelStep stepModel : modelSteps.values()) {
            stepModel.setupListeners((step, state) -> updateAndNotify(step, state));
        }
    }

    private void migrateAutocompileStateIfNeeded(PreferencesSnapshot snapshot, Map<GuideModelStep, StepState> initialStateValues) {
        GuideModelStep autocompileStep = modelSteps.get(Step.INTELLIJ_AUTOCOMPILE);
        GuideModelStep activateStep = modelSteps.get(Step.ACTIVATE);
        // Applies only when preferences hold an ACTIVATE entry but none for autocompile;
        // autocompile then becomes AVAILABLE if ACTIVATE is DONE, otherwise it keeps its value.
        if (snapshot.get(autocompileStep.getPrefsName()) == null) {
            if (snapshot.get(modelSteps.get(Step.ACTIVATE).getPrefsName()) != null) {
                if (initialStateValues.get(activateStep) == DONE) {
                    initialStateValues.put(autocompileStep, AVAILABLE);
                    log.info("Autocompile step state missing, Activate step is done => marking Autocompile available");
                }
                else {
                    log.info("Autocompile step state missing, Activate step is not done => leaving Autocompile locked");
                }
            }
        }
    }

    private void logStepState(GuideModelStep stepModel, StepState foundStepState) {
        if (!DONE.equals(foundStepState)) {
            log.info("The initial state is {} for guide model step {}", foundStepState, stepModel.getStep());
        }
    }

    public enum Step {
        ACTIVATE,
        PROJECT_CONFIGURATION,
        STARTUP_CONFIGURATION,
        INTELLIJ_AUTOCOMPILE,
        RELOAD
    }

    public enum StepState {
        LOCKED("locked"),
        AVAILABLE("available"),
        DONE("done"),
        ERROR("error"),
        ;

        public final String prefsName;

        StepState(String prefsName) {
            this.prefsName = prefsName;
        }

        /**
         * The comparison is made on each constant's name, so a null or unknown preference value
         * falls through to LOCKED.
         */
        public static StepState findByPrefName(String prefsName) {
            for (StepState step : StepState.values()) {
                if (step.prefsName.equals(prefsName)) {
                    return step;
                }
            }
            return StepState.LOCKED;
        }

    }

    /**
     * requestSuccessPanel is true only for the update that first makes every step DONE.
     */
    public interface Listener {
        /**
         * Data of this {@link GuideModel} was updated
         */
        void dataUpdated(boolean requestSuccessPanel);
    }

    /**
     * Reads the boolean rebel.setup-guide.hide configuration value, false when unset.
     */
    public static boolean disabledInConfiguration() {
        return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
    }

    private static boolean isIntelliJWithAutocompile() {
        // autocompile is implemented only in IntelliJ integration
        JRebelClientAdapter instance = JRebelClientAdapter.getInstance();
        // The IntelliJ product and autocompile support are both required for the autocompile step
        // to be created.
        return Product.INTELLIJ.equals(instance.getClientSettings().getProduct()) && instance.getClientSettings().isAutocompileSupported();
    }

}
