/*
 * Tracks the setup guide's lifecycle in shared preferences and reports guide events as metrics
 * messages. UI code calls incrementOpenCount and decrementOpenCount as guide views open and close.
 * Event methods record one-time flags or step sources in preferences before sending. Many events
 * are dropped while no guide is counted open. Sending runs on the shared scheduler's executor,
 * which gathers current step states from GuideModel and stored sources into a GuideState. The
 * overall state string is stored separately, under rules about which states may replace others.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class SetupGuideMessenger {
  private static final Log log = Log.getInstance(SetupGuideMessenger.class);
  private static final String STEP_PROJECT_CONF_SOURCE_PREF = "ide.guide.step-project-conf-source";
  private static final String STEP_STARTUP_CONF_SOURCE_PREF = "ide.guide.step-startup-conf-source";
  private static final String STEP_ACTIVATION_DETECTED_PREF = "ide.guide.step-activation-detected";
  private static final String GUIDE_FIRST_SHOWN_PREF = "ide.guide.first-shown";
  private static final String GUIDE_FIRST_CLOSED_PREF = "ide.guide.first-closed";
  private static final String GUIDE_DISABLED_PREF = "ide.guide.disabled";
  private static final String GUIDE_DISABLED_UI_PREF = "ide.guide.disabled-ui";
  private static final String GUIDE_AUTOCOMPILE_PREF = "ide.guide.autocompile";
  /**
   * Number of guide views currently counted open; events sent through sendEventIfOpened go out
   * only while it is above zero.
   */
  private final AtomicInteger openCount = new AtomicInteger(0);
  /**
   * Set when a guide is queued to open and cleared by guideOpened, so isGuideOpenedOrScheduled
   * stays true in the gap before the view is counted.
   */
  private volatile boolean scheduledToOpen = false;

  public SetupGuideMessenger() {
  }

  public void setGuideState(OverallState overallState) {
    Preferences prefs = this.getPrefs();
    // OverallState.from maps a missing or unrecognised stored string to null, so such a value is
    // treated as unset.
    OverallState currentState = OverallState.from(prefs.get("ide.setup-guide.state"));
    // an unset state is always replaced; an overrideable one only by a state that doesn't require it being unset
    if (currentState == null || currentState.isOverrideable() && !overallState.requiresNull()) {
      // For example, a stored "shown" is replaced by COMPLETED but kept against NOT_APPLICABLE,
      // which requires an empty slot, while a stored "completed" is never replaced.
      prefs.put("ide.setup-guide.state", overallState.metricsName);
      log.debug("Set the overall state to {}", new Object[]{overallState});
    }

  }

  public void incrementOpenCount() {
    this.openCount.incrementAndGet();
  }

  public void guideScheduledToOpen() {
    this.scheduledToOpen = true;
  }

  public boolean isGuideOpenedOrScheduled() {
    // True from guideScheduledToOpen until guideOpened runs, and while any view remains counted
    // open.
    return this.openCount.get() > 0 || this.scheduledToOpen;
  }

  public boolean isDisabledInConfiguration() {
    return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
  }

  public boolean isDisabledFromUi() {
    Preferences prefs = this.getPrefs();
    return OverallState.from(prefs.get("ide.setup-guide.state")) == OverallState.DISABLED_FROM_UI;
  }

  public OverallState getOverallState() {
    Preferences prefs = this.getPrefs();
    return OverallState.from(prefs.get("ide.setup-guide.state"));
  }

  public boolean isDisabledOrComplete() {
    // Checked left to right, so GuideModel is consulted only when neither disable source applies.
    return this.isDisabledFromUi() || this.isDisabledInConfiguration() || GuideModel.getInstance().isGuideCompleted();
  }

  public boolean isAutocompileEnabled() {
    return SetupGuideMessageBuilder.Action.AUTOCOMPILE_ENABLED.equals(this.getAutocompileValue());
  }

  public boolean isAutocompileSkipped() {
    return SetupGuideMessageBuilder.Action.AUTOCOMPILE_SKIPPED.equals(this.getAutocompileValue());
  }

  /**
   * A missing or unrecognised stored name yields null, so both isAutocompileEnabled and
   * isAutocompileSkipped return false instead of throwing.
   */
  private SetupGuideMessageBuilder.Action getAutocompileValue() {
    Preferences prefs = this.getPrefs();
    String value = prefs.get("ide.guide.autocompile");

    try {
      return value != null ? SetupGuideMessageBuilder.Action.valueOf(value) : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * The scheduled flag is cleared first. FIRST_SHOWN is then sent at most once per preferences
   * store, because the stored flag is written only when a view is counted open and the license
   * check passes. A call with zero open views or no valid license leaves the flag unset, so a
   * later call can still send.
   */
  public void guideOpened() {
    this.scheduledToOpen = false;
    Preferences prefs = this.getPrefs();
    boolean hasNotSentFirstShown = !prefs.getBoolean("ide.guide.first-shown", false);
    boolean hasValidLicense = Watcher.hasValidLicense();
    if (this.openCount.get() > 0 && hasNotSentFirstShown && hasValidLicense) {
      prefs.putBoolean("ide.guide.first-shown", true);
      this.sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_SHOWN);
    } else {
      log.debug("Not sending first shown (open:{}, hasNotSent:{}, hasValidLicense:{})", new Object[]{this.openCount.get(), hasNotSentFirstShown, hasValidLicense});
    }

  }

  private void sendEventIfOpened(SetupGuideMessageBuilder.Action action) {
    if (this.openCount.get() > 0) {
      this.sendEventUnconditionally(action);
    } else {
      log.debug("Not sending event for action {} as no guides are open", new Object[]{action});
    }

  }

  /**
   * The guide state is read inside the executor task, so it reflects the moment the task runs
   * rather than the moment the event was raised, and the caller does not wait.
   */
  private void sendEventUnconditionally(SetupGuideMessageBuilder.Action action) {
    SharedScheduler.getExecutor().execute(() -> {
      SetupGuideMessageBuilder.GuideState guideState = this.getGuideState();
      log.debug("Will try to send event for action {} with state {}", new Object[]{action, guideState});
      IdeMetricsInstance.getInstance().sendMessage(new SetupGuideMessageBuilder(action, guideState));
    });
  }

  public void guideClosed() {
    Preferences prefs = this.getPrefs();
    // The flag is written before the open-count check, so FIRST_CLOSED is attempted only once even
    // when no view is counted open and nothing is sent.
    if (!prefs.getBoolean("ide.guide.first-closed", false)) {
      prefs.putBoolean("ide.guide.first-closed", true);
      this.sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_CLOSED);
    }

  }

  public void guideDisabled() {
    Preferences prefs = this.getPrefs();
    // The open count is not consulted. The one-time flag is written only with a valid license, so
    // an unlicensed call can be repeated later and still send.
    if (!prefs.getBoolean("ide.guide.disabled", false) && Watcher.hasValidLicense()) {
      prefs.putBoolean("ide.guide.disabled", true);
      this.sendEventUnconditionally(SetupGuideMessageBuilder.Action.DISABLED);
    }

  }

  public void guideDisabledUi() {
    Preferences prefs = this.getPrefs();
    // Unlike guideDisabled, there is no license check: the first call always sets the flag and
    // sends.
    if (!prefs.getBoolean("ide.guide.disabled-ui", false)) {
      prefs.putBoolean("ide.guide.disabled-ui", true);
      this.sendEventUnconditionally(SetupGuideMessageBuilder.Action.DISABLED_UI);
    }

  }

  public void guideAutocompileSkipped() {
    Preferences prefs = this.getPrefs();
    // Overwrites the stored choice and sends on every call; there is no one-time flag.
    prefs.put("ide.guide.autocompile", SetupGuideMessageBuilder.Action.AUTOCOMPILE_SKIPPED.toString());
    this.sendEventUnconditionally(SetupGuideMessageBuilder.Action.AUTOCOMPILE_SKIPPED);
  }

  public void guideAutocompileEnable() {
    Preferences prefs = this.getPrefs();
    prefs.put("ide.guide.autocompile", SetupGuideMessageBuilder.Action.AUTOCOMPILE_ENABLED.toString());
    this.sendEventUnconditionally(SetupGuideMessageBuilder.Action.AUTOCOMPILE_ENABLED);
  }

  public void decrementOpenCount() {
    // Not floored at zero: extra calls push the count negative, and later increments must bring it
    // back above zero before gated events send.
    this.openCount.decrementAndGet();
  }

  public void activationCompleted() {
    // guideOpened runs first, so FIRST_SHOWN is submitted before ACTIVATION_COMPLETED. The
    // activation-detected flag lets getActivationState later report LICENSE_LOST rather than
    // INCOMPLETE.
    this.guideOpened();
    this.getPrefs().putBoolean("ide.guide.step-activation-detected", true);
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.ACTIVATION_COMPLETED);
  }

  public void guideOpenedFromMenu() {
    // Also goes through guideOpened, so a first menu open can submit FIRST_SHOWN ahead of
    // REOPENED.
    this.guideOpened();
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.REOPENED);
  }

  public void activationLost() {
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.ACTIVATION_LOST);
  }

  public void projectConfMarkedComplete() {
    this.setProjectConfSource(SetupGuideMessageBuilder.Source.USER_MARKED);
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.PROJECT_CONF_MARKED_COMPLETE);
  }

  public void startupConfMarkedComplete() {
    this.setStartupConfSource(SetupGuideMessageBuilder.Source.USER_MARKED);
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.STARTUP_CONF_MARKED_COMPLETE);
  }

  public void reloadDetected() {
    Preferences prefs = this.getPrefs();
    PreferencesTransaction tx = new PreferencesTransaction();
    PreferencesSnapshot snapshot = prefs.snapshot();
    // RELOAD is filled in only for a conf step with no source yet, so an earlier DETECTED or
    // USER_MARKED survives. Both checks use one snapshot, and both writes are applied together in
    // one transaction.
    if (!snapshot.containsKey("ide.guide.step-project-conf-source")) {
      tx.put("ide.guide.step-project-conf-source", SetupGuideMessageBuilder.Source.RELOAD.name());
    }

    if (!snapshot.containsKey("ide.guide.step-startup-conf-source")) {
      tx.put("ide.guide.step-startup-conf-source", SetupGuideMessageBuilder.Source.RELOAD.name());
    }

    prefs.run(tx);
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.RELOAD_DETECTED);
  }

  public void projectConfDetected() {
    // Overwrites any previous source, including RELOAD or USER_MARKED.
    this.setProjectConfSource(SetupGuideMessageBuilder.Source.DETECTED);
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.PROJECT_CONF_DETECTED);
  }

  public void startupConfDetected() {
    this.setStartupConfSource(SetupGuideMessageBuilder.Source.DETECTED);
    this.sendEventIfOpened(SetupGuideMessageBuilder.Action.STARTUP_CONF_DETECTED);
  }

  private SetupGuideMessageBuilder.GuideState getGuideState() {
    // Runs on the executor thread and queries GuideModel once for each step.
    return (new SetupGuideMessageBuilder.GuideState.Builder()).activationState(this.getActivationState()).projectConfState(this.getProjectConfState()).projectConfSource(this.getProjectConfSource()).startupConfState(this.getStartupConfState()).startupConfSource(this.getStartupConfSource()).reloadState(this.getReloadState()).build();
  }

  private SetupGuideMessageBuilder.Source getStartupConfSource() {
    GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
    // The stored source counts only when the step is DONE; a DONE step with no stored source falls
    // back to INCOMPLETE. Source.valueOf throws IllegalArgumentException for a stored name that is
    // not a Source constant.
    return state == GuideModel.StepState.DONE ? SetupGuideMessageBuilder.Source.valueOf(this.getPrefs().get("ide.guide.step-startup-conf-source", SetupGuideMessageBuilder.Source.INCOMPLETE.name())) : SetupGuideMessageBuilder.Source.INCOMPLETE;
  }

  private SetupGuideMessageBuilder.Source getProjectConfSource() {
    GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
    return state == GuideModel.StepState.DONE ? SetupGuideMessageBuilder.Source.valueOf(this.getPrefs().get("ide.guide.step-project-conf-source", SetupGuideMessageBuilder.Source.INCOMPLETE.name())) : SetupGuideMessageBuilder.Source.INCOMPLETE;
  }

  /**
   * DONE maps to COMPLETE, AVAILABLE to INCOMPLETE, and any other step state to LOCKED; the
   * startup and project conf state methods use the same mapping.
   */
  private SetupGuideMessageBuilder.State.Reload getReloadState() {
    GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.RELOAD);
    if (state == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.Reload.COMPLETE;
    } else {
      return state == GuideModel.StepState.AVAILABLE ? SetupGuideMessageBuilder.State.Reload.INCOMPLETE : SetupGuideMessageBuilder.State.Reload.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.StartupConf getStartupConfState() {
    GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
    if (state == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.StartupConf.COMPLETE;
    } else {
      return state == GuideModel.StepState.AVAILABLE ? SetupGuideMessageBuilder.State.StartupConf.INCOMPLETE : SetupGuideMessageBuilder.State.StartupConf.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.ProjectConf getProjectConfState() {
    GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
    if (state == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.ProjectConf.COMPLETE;
    } else {
      return state == GuideModel.StepState.AVAILABLE ? SetupGuideMessageBuilder.State.ProjectConf.INCOMPLETE : SetupGuideMessageBuilder.State.ProjectConf.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.Activation getActivationState() {
    GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.ACTIVATE);
    if (state == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.Activation.COMPLETE;
    } else {
      // Activation has no LOCKED value. When the step is not DONE, the flag written by
      // activationCompleted separates an activation seen earlier (LICENSE_LOST) from none
      // (INCOMPLETE).
      return this.getPrefs().getBoolean("ide.guide.step-activation-detected", false) ? SetupGuideMessageBuilder.State.Activation.LICENSE_LOST : SetupGuideMessageBuilder.State.Activation.INCOMPLETE;
    }
  }

  private void setProjectConfSource(SetupGuideMessageBuilder.Source source) {
    this.getPrefs().put("ide.guide.step-project-conf-source", source.name());
  }

  private void setStartupConfSource(SetupGuideMessageBuilder.Source source) {
    this.getPrefs().put("ide.guide.step-startup-conf-source", source.name());
  }

  private Preferences getPrefs() {
    // Fetched from the wrapper on every call rather than held in a field.
    return PreferencesWrapper.getInstance().getPrefs();
  }

  public static enum OverallState {
    NOT_APPLICABLE("not-applicable"),
    SHOWN("shown"),
    COMPLETED("completed"),
    CLOSED("closed"),
    DISABLED_BY_FLAG("disabled-by-flag"),
    DISABLED_FROM_UI("disabled-from-ui"),
    NO_JAVA_PROJECTS("no-java-projects");

    /**
     * Serves as both the stored preference value and the name sent in metrics, and from matches
     * against it.
     */
    final String metricsName;

    OverallState(String metricsName) {
      this.metricsName = metricsName;
    }

    @Nullable
    private static OverallState from(@Nullable String prefsString) {
      OverallState[] states = values();
      int count = states.length;

      for(int i = 0; i < count; ++i) {
        OverallState state = states[i];
        if (state.metricsName.equals(prefsString)) {
          return state;
        }
      }

      return null;
    }

    /**
     * States that setGuideState may replace with a later one.
     */
    private boolean isOverrideable() {
      return this == SHOWN || this == CLOSED || this == NO_JAVA_PROJECTS;
    }

    /**
     * States written only into an empty slot, never over an existing state.
     */
    private boolean requiresNull() {
      return this == NOT_APPLICABLE || this == NO_JAVA_PROJECTS;
    }
  }
}
