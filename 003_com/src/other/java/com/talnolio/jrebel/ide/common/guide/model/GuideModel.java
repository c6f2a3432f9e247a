/*
 * Holds the single shared state machine for the four-step setup guide. The constructor builds the
 * step objects, loads their states from preferences, has each step register its listeners with
 * updateAndNotify, unlocks ACTIVATE, and picks an opened step. When any reloads are recorded, all
 * steps are marked DONE instead of being loaded. Every state change goes through updateAndNotify,
 * which applies completion effects, saves all states, re-picks the opened step, and notifies
 * listeners. openedStep is the one step currently opened, or null.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class GuideModel {
  private static final Log log = Log.getInstance(GuideModel.class);

  public enum Step {
    ACTIVATE, PROJECT_CONFIGURATION, STARTUP_CONFIGURATION, RELOAD
  }

  public enum StepState {
    LOCKED("locked"), AVAILABLE("available"),
    DONE("done"), ERROR("error");

    public final String prefsName;

    StepState(String prefsName) {
      this.prefsName = prefsName;
    }

    /**
     * Any name that matches no state, including null, falls back to LOCKED.
     */
    public static StepState findByPrefName(String prefsName) {
      for (StepState step : values()) {
        if (step.prefsName.equals(prefsName)) {
          return step;
        }
      }
      return LOCKED;
    }
  }

  public static boolean disabledInConfiguration() {
    // Returns false by default and can be overridden by using RebelConf
    return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
  }

  public interface Listener {
    void dataUpdated(boolean requestSuccessPanel);
  }

  private static volatile GuideModel instance;
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Step, GuideModelStep> modelSteps;
  private final SetupGuideMessenger messenger = new SetupGuideMessenger();

  private Step openedStep;

  /**
   * The order matters here. States must be loaded before unlockStep, because unlocking only
   * touches a step that is still LOCKED, so a stored DONE activation stays DONE. ensureOneIsOpen
   * runs last so it sees the final states.
   */
  private GuideModel() {
    modelSteps = createModelStepMap();
    initStepStates();
    unlockStep(Step.ACTIVATE);
    ensureOneIsOpen();
  }

  private Map<Step, GuideModelStep> createModelStepMap() {
    // LinkedHashMap keeps insertion order, so values() walks the steps in guide order when saving
    // and initializing.
    Map<Step, GuideModelStep> modelSteps = new LinkedHashMap<>();
    modelSteps.put(Step.ACTIVATE, new ActivationModelStep(messenger));
    modelSteps.put(Step.PROJECT_CONFIGURATION, new ProjectConfigurationModelStep(messenger));
    modelSteps.put(Step.STARTUP_CONFIGURATION, new StartupConfigurationModelStep(messenger));
    modelSteps.put(Step.RELOAD, new ReloadModelStep(messenger));
    return Collections.unmodifiableMap(modelSteps);
  }

  /**
   * This is double-checked locking. The volatile field lets the fast path skip the lock once the
   * instance is published.
   */
  public static GuideModel getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (GuideModel.class) {
      if (instance == null) {
        instance = new GuideModel();
      }
      return instance;
    }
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

  public boolean isAfterInstallation() {
    StepState stepState = getStepState(Step.ACTIVATE);
    // True while activation has never completed or errored, which means the guide is still at its
    // starting point.
    return stepState == StepState.LOCKED || stepState == StepState.AVAILABLE;
  }

  public boolean isOpened(Step step) {
    return openedStep == step;
  }

  private boolean isAllStepsDone() {
    for (Step s : Step.values()) {
      StepState state = getStepState(s);
      if (state != StepState.DONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Unlike isAllStepsDone, this method also treats ERROR as finished. For example, activation in
   * ERROR with the other three steps DONE counts as completed but not as all done.
   */
  public boolean isGuideCompleted() {
    for (Step s : Step.values()) {
      final StepState state = getStepState(s);
      if (state != StepState.DONE && state != StepState.ERROR) {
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
   * Clicks on a locked step are ignored. Clicking the opened step closes it, and clicking any
   * other step opens that one instead.
   */
  void clickedOn(GuideModel.Step step) {
    final GuideModel.StepState currentState = getStepState(step);
    if (currentState == StepState.LOCKED) {
      return;
    }
    if (isOpened(step)) {
      openedStep = null;
    } else {
      openedStep = step;
    }
    notifyListeners(false);
  }

  public void markDone(Step step) {
    updateAndNotify(step, StepState.DONE);
  }

  /**
   * The "before" snapshot lets the success panel be requested only on the transition into
   * all-DONE. For example, marking RELOAD done when only RELOAD was pending gives true, and a
   * repeated markDone afterwards gives false.
   */
  final void updateAndNotify(Step step, StepState stepState) {
    boolean allFinishedBefore = isAllStepsDone();

    updateStateImpl(step, stepState);
    log.info("Updated the state of step {} to {}", step, stepState);
    saveStatesToPrefs();

    ensureOneIsOpen();
    // Request the success panel only when this update finished the last step
    boolean requestSuccessPanel = !allFinishedBefore && isAllStepsDone();
    notifyListeners(requestSuccessPanel);
  }

  /**
   * Setting DONE applies the step's completion task. Steps it lists as complete are marked DONE
   * recursively, with their own tasks applied, and steps it lists to unlock become AVAILABLE. The
   * opened step is cleared if it was just completed, so ensureOneIsOpen can move on to the next
   * step.
   */
  private void updateStateImpl(Step step, StepState stepState) {
    modelSteps.get(step).setState(stepState);
    if (stepState == StepState.DONE) {
      StepCompletionTask stepCompletionTask = modelSteps.get(step).onDone();
      for (Step s : stepCompletionTask.getStepsToComplete()) {
        updateStateImpl(s, StepState.DONE);
      }
      for (Step s : stepCompletionTask.getStepsToUnlock()) {
        unlockStep(s);
      }
      if (isOpened(step)) {
        // We just completed the currently opened step
        openedStep = null;
      }
    }
  }

  private void unlockStep(Step s) {
    if (getStepState(s) == StepState.LOCKED &&
        modelSteps.get(s).canBeUnlocked(modelSteps)) {
      updateStateImpl(s, StepState.AVAILABLE);
    }
  }

  /**
   * Picks the first step, in enum order, that is AVAILABLE or ERROR. If every step is LOCKED or
   * DONE, no step is opened.
   */
  private void ensureOneIsOpen() {
    if (openedStep == null) {
      for (Step step : Step.values()) {
        StepState state = getStepState(step);
        if (state == StepState.AVAILABLE || state == StepState.ERROR) {
          openedStep = step;
          return;
        }
      }
    }
  }

  private void notifyListeners(boolean requestSuccessPanel) {
    for (Listener l : listeners) {
      l.dataUpdated(requestSuccessPanel);
    }
  }

  /**
   * All step states are written together in one preferences transaction, not just the step that
   * changed.
   */
  private void saveStatesToPrefs() {
    PreferencesTransaction transaction = new PreferencesTransaction();
    for (GuideModelStep guideModelStep : modelSteps.values()) {
      String stateName = guideModelStep.getState().prefsName;
      String stepKey = guideModelStep.getPrefsName();
      transaction.put(stepKey, stateName);
    }
    PreferencesWrapper.getInstance().getPrefs().run(transaction);
  }

  private void initStepStates() {
    PreferencesSnapshot snapshot = PreferencesWrapper.getInstance().getPrefs().snapshot();
    boolean hasAnyReloads = !MixPanelMetricsUtil.doesNotHaveAnyReloads();
    if (!hasAnyReloads) {
      log.info("No reloads found, initializing setup guide normally");
    }
    for (GuideModelStep stepModel : modelSteps.values()) {
      if (hasAnyReloads) {
        stepModel.setState(StepState.DONE);
      } else {
        StepState foundStepState = StepState.findByPrefName(snapshot.get(stepModel.getPrefsName()));
        stepModel.setState(foundStepState);
        if (!StepState.DONE.equals(foundStepState)) {
          log.info("The initial state is {} for guide model step {}", foundStepState, stepModel.getStep());
        }
      }
    }
    for (GuideModelStep stepModel : modelSteps.values()) {
      // Listeners are registered only after every initial state is set, so the first callbacks
      // compare against the loaded states.
      stepModel.setupListeners(this::updateAndNotify);
    }
  }
}
