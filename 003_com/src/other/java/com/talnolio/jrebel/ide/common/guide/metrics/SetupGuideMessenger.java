/*
 * Tracks the setup guide's lifecycle and turns guide and step events into metrics messages. UI
 * code calls the public methods. An in-memory open count and a scheduled flag decide whether most
 * events are sent, while preference keys keep one-time flags (first shown, first closed, disabled)
 * and the source of each configuration step across restarts. Sending is handed to a shared
 * executor, so the step snapshot from getGuideState reflects GuideModel and preferences when the
 * task runs, not when the event was raised. An overall guide state is kept under its own
 * preference key, and the OverallState rules decide when it may be replaced.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.pilot.SetupGuidePilot;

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

    /**
     * Number of guide instances open right now. Each incrementOpenCount call must be paired with
     * decrementOpenCount, because most events are dropped while this is zero.
     */
    private final AtomicInteger openCount;
    /**
     * volatile so isGuideOpenedOrScheduled sees the latest write from any thread; guideOpened
     * clears it.
     */
    private volatile boolean scheduledToOpen;

    public SetupGuideMessenger() {
        this.openCount = new AtomicInteger(0);
        this.scheduledToOpen = false;
    }

    public void setGuideState(OverallState overallState) {
        Preferences prefs = getPrefs();
        OverallState currentState = OverallState.from(prefs.get("ide.setup-guide.state"));
        // && binds tighter than ||. A missing or unknown stored value (from returns null) is
        // always replaced; otherwise the stored value is replaced only if it is SHOWN, CLOSED or
        // NO_JAVA_PROJECTS and the new state is not NOT_APPLICABLE or NO_JAVA_PROJECTS. For
        // example, SHOWN then COMPLETED stores "completed", and after that no further call changes
        // it.
        if (currentState == null || currentState.isOverrideable() && !overallState.requiresNull()) {
            prefs.put("ide.setup-guide.state", overallState.metricsName);
            log.debug("Set the overall state to {}", overallState);
        }
    }

    public void incrementOpenCount() {
        openCount.incrementAndGet();
    }

    public void guideScheduledToOpen() {
        this.scheduledToOpen = true;
    }

    public boolean isGuideOpenedOrScheduled() {
        return openCount.get() > 0 || scheduledToOpen;
    }

    public boolean isDisabledInConfiguration() {
        return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
    }

    public boolean isDisabledFromUi() {
        Preferences prefs = getPrefs();
        return OverallState.from(prefs.get("ide.setup-guide.state")) == OverallState.DISABLED_FROM_UI;
    }

    public boolean isDisabledOrComplete() {
        // Short-circuits in order, so GuideModel is consulted only when the guide is in the pilot
        // and not disabled by the UI or by configuration.
        return !SetupGuidePilot.isInPilot() || isDisabledFromUi() || isDisabledInConfiguration() || GuideModel.getInstance().isGuideCompleted();
    }

    public void guideOpened() {
        // Opening uses up a pending schedule, so isGuideOpenedOrScheduled now depends on openCount
        // alone.
        scheduledToOpen = false;
        Preferences prefs = getPrefs();
        boolean hasNotSentFirstShown = !prefs.getBoolean(GUIDE_FIRST_SHOWN_PREF, false);
        boolean hasValidLicense = Watcher.hasValidLicense();
        // First-shown goes out once per preference store, and only with an open guide and a valid
        // license. If any of these fails, nothing is stored, so a later call can still send it.
        if (openCount.get() > 0 && hasNotSentFirstShown && hasValidLicense) {
            // The flag is stored before the send is queued, so a repeat call sees it set at once.
            prefs.putBoolean(GUIDE_FIRST_SHOWN_PREF, true);
            sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_SHOWN);
        } else {
            log.debug("Not sending first shown (open:{}, hasNotSent:{}, hasValidLicense:{})", openCount.get(), hasNotSentFirstShown, hasValidLicense);
        }
    }

    private void sendEventIfOpened(SetupGuideMessageBuilder.Action action) {
        if (openCount.get() > 0) {
            sendEventUnconditionally(action);
        } else {
            log.debug("Not sending event for action {} as no guides are open", action);
        }
    }



    private void sendEventUnconditionally(SetupGuideMessageBuilder.Action action) {
        // Runs off the caller's thread. The state snapshot is taken inside the task, just before
        // sending.
        SharedScheduler.getExecutor().execute(() -> {
            SetupGuideMessageBuilder.GuideState guideState = getGuideState();
            log.debug("Will try to send event for action {} with state {}", action, guideState);
            IdeMetricsInstance.getInstance().sendMessage(new SetupGuideMessageBuilder(action, guideState));
        });
    }

    public void guideClosed() {
        Preferences prefs = getPrefs();
        // The flag is set even when no guide is open and sendEventIfOpened drops the event, so
        // first-closed is attempted only once.
        if (!prefs.getBoolean(GUIDE_FIRST_CLOSED_PREF, false)) {
            prefs.putBoolean(GUIDE_FIRST_CLOSED_PREF, true);
            sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_CLOSED);
        }
    }

    public void guideDisabled() {
        Preferences prefs = getPrefs();
        if (!prefs.getBoolean(GUIDE_DISABLED_PREF, false)) {
            // Without a valid license the flag stays unset, so a later call can still send the
            // event.
            if (Watcher.hasValidLicense()) {
                prefs.putBoolean(GUIDE_DISABLED_PREF, true);
                sendEventUnconditionally(SetupGuideMessageBuilder.Action.DISABLED);
            }
        }
    }

    public void guideDisabledUi() {
        Preferences prefs = getPrefs();
        // Unlike most events this ignores the open count and needs no license.
        if (!prefs.getBoolean(GUIDE_DISABLED_UI_PREF, false)) {
            prefs.putBoolean(GUIDE_DISABLED_UI_PREF, true);
            sendEventUnconditionally(SetupGuideMessageBuilder.Action.DISABLED_UI);
        }
    }

    public void decrementOpenCount() {
        openCount.decrementAndGet();
    }

    public void activationCompleted() {
        // Calling guideOpened first lets first-shown go out now that the license may be valid. The
        // detected flag makes getActivationState report LICENSE_LOST instead of INCOMPLETE if
        // activation later stops being DONE.
        guideOpened();
        getPrefs().putBoolean(STEP_ACTIVATION_DETECTED_PREF, true);
        sendEventIfOpened(SetupGuideMessageBuilder.Action.ACTIVATION_COMPLETED);
    }

    public void guideOpenedFromMenu() {
        guideOpened();
        sendEventIfOpened(SetupGuideMessageBuilder.Action.REOPENED);
    }

    public void activationLost() {
        sendEventIfOpened(SetupGuideMessageBuilder.Action.ACTIVATION_LOST);
    }

    public void projectConfMarkedComplete() {
        // Overwrites any earlier source, including one recorded by a reload.
        setProjectConfSource(SetupGuideMessageBuilder.Source.USER_MARKED);
        sendEventIfOpened(SetupGuideMessageBuilder.Action.PROJECT_CONF_MARKED_COMPLETE);
    }

    public void startupConfMarkedComplete() {
        setStartupConfSource(SetupGuideMessageBuilder.Source.USER_MARKED);
        sendEventIfOpened(SetupGuideMessageBuilder.Action.STARTUP_CONF_MARKED_COMPLETE);
    }

    public void reloadDetected() {
        Preferences prefs = getPrefs();
        // Both writes go into one transaction applied by prefs.run, and the snapshot lets a source
        // that was already user-marked or detected keep its value.
        PreferencesTransaction tx = new PreferencesTransaction();
        PreferencesSnapshot snapshot = prefs.snapshot();
        // a reload implies both configuration steps, unless their source is already known
        if (!snapshot.containsKey(STEP_PROJECT_CONF_SOURCE_PREF)) tx.put(STEP_PROJECT_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.RELOAD.name());
        if (!snapshot.containsKey(STEP_STARTUP_CONF_SOURCE_PREF)) tx.put(STEP_STARTUP_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.RELOAD.name());
        prefs.run(tx);

        sendEventIfOpened(SetupGuideMessageBuilder.Action.RELOAD_DETECTED);
    }

    public void projectConfDetected() {
        setProjectConfSource(SetupGuideMessageBuilder.Source.DETECTED);
        sendEventIfOpened(SetupGuideMessageBuilder.Action.PROJECT_CONF_DETECTED);
    }

    public void startupConfDetected() {
        setStartupConfSource(SetupGuideMessageBuilder.Source.DETECTED);
        sendEventIfOpened(SetupGuideMessageBuilder.Action.STARTUP_CONF_DETECTED);
    }

    /**
     * Each call reads GuideModel and preferences afresh; no value is cached between events.
     */
    private SetupGuideMessageBuilder.GuideState getGuideState() {
        return new SetupGuideMessageBuilder.GuideState.Builder()
                .activationState(getActivationState())
                .projectConfState(getProjectConfState())
                .projectConfSource(getProjectConfSource())
                .startupConfState(getStartupConfState())
                .startupConfSource(getStartupConfSource())
                .reloadState(getReloadState())
                .build();
    }

    private SetupGuideMessageBuilder.Source getStartupConfSource() {
        GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
        // A source is reported only for a finished step. When the key is missing, the default
        // INCOMPLETE name parses back to INCOMPLETE; a stored "DETECTED" gives DETECTED, sent as
        // "detected".
        if (state == GuideModel.StepState.DONE) {
            String oldState = getPrefs().get(STEP_STARTUP_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.INCOMPLETE.name());
            return SetupGuideMessageBuilder.Source.valueOf(oldState);
        }
        return SetupGuideMessageBuilder.Source.INCOMPLETE;
    }

    private SetupGuideMessageBuilder.Source getProjectConfSource() {
        GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
        // Same logic as getStartupConfSource, but for the project configuration step and its own
        // preference key.
        if (state == GuideModel.StepState.DONE) {
            String oldState = getPrefs().get(STEP_PROJECT_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.INCOMPLETE.name());
            return SetupGuideMessageBuilder.Source.valueOf(oldState);
        }
        return SetupGuideMessageBuilder.Source.INCOMPLETE;
    }

    private SetupGuideMessageBuilder.State.Reload getReloadState() {
        GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.RELOAD);
        // DONE maps to COMPLETE, AVAILABLE to INCOMPLETE, and any other step state to LOCKED.
        if (state == GuideModel.StepState.DONE) return SetupGuideMessageBuilder.State.Reload.COMPLETE;
        if (state == GuideModel.StepState.AVAILABLE) return SetupGuideMessageBuilder.State.Reload.INCOMPLETE;
        return SetupGuideMessageBuilder.State.Reload.LOCKED;
    }

    private SetupGuideMessageBuilder.State.StartupConf getStartupConfState() {
        GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
        if (state == GuideModel.StepState.DONE) return SetupGuideMessageBuilder.State.StartupConf.COMPLETE;
        if (state == GuideModel.StepState.AVAILABLE) return SetupGuideMessageBuilder.State.StartupConf.INCOMPLETE;
        return SetupGuideMessageBuilder.State.StartupConf.LOCKED;
    }

    private SetupGuideMessageBuilder.State.ProjectConf getProjectConfState() {
        GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
        if (state == GuideModel.StepState.DONE) return SetupGuideMessageBuilder.State.ProjectConf.COMPLETE;
        if (state == GuideModel.StepState.AVAILABLE) return SetupGuideMessageBuilder.State.ProjectConf.INCOMPLETE;
        return SetupGuideMessageBuilder.State.ProjectConf.LOCKED;
    }

    private SetupGuideMessageBuilder.State.Activation getActivationState() {
        // Activation has no LOCKED state: when the step is not DONE, the flag set by
        // activationCompleted separates a license that was lost from one that was never activated.
        GuideModel.StepState state = GuideModel.getInstance().getStepState(GuideModel.Step.ACTIVATE);
        if (state == GuideModel.StepState.DONE) return SetupGuideMessageBuilder.State.Activation.COMPLETE;
        boolean wasDetected = getPrefs().getBoolean(STEP_ACTIVATION_DETECTED_PREF, false);
        if (wasDetected) return SetupGuideMessageBuilder.State.Activation.LICENSE_LOST;
        return SetupGuideMessageBuilder.State.Activation.INCOMPLETE;
    }

    private void setProjectConfSource(SetupGuideMessageBuilder.Source source) {
        // Stores name(), not metricName, because the getters read it back with valueOf.
        getPrefs().put(STEP_PROJECT_CONF_SOURCE_PREF, source.name());
    }

    private void setStartupConfSource(SetupGuideMessageBuilder.Source source) {
        getPrefs().put(STEP_STARTUP_CONF_SOURCE_PREF, source.name());
    }

    private Preferences getPrefs() {
        // Looked up on every call rather than held in a field.
        return PreferencesWrapper.getInstance().getPrefs();
    }

    /**
     * Stored in preferences by metricsName, and from() maps that string back to a constant.
     */
    public enum OverallState {
        NOT_APPLICABLE("not-applicable"),
        SHOWN("shown"),
        COMPLETED("completed"),
        CLOSED("closed"),
        DISABLED_BY_FLAG("disabled-by-flag"),
        DISABLED_FROM_UI("disabled-from-ui"),
        NO_JAVA_PROJECTS("no-java-projects")
        ;

        final String metricsName;

        OverallState(String metricsName) {
            this.metricsName = metricsName;
        }

        @Nullable
        private static OverallState from(@Nullable String prefsString) {
            for (OverallState state : OverallState.values()) {
                if (state.metricsName.equals(prefsString)) return state;
            }
            return null;
        }

        private boolean isOverrideable() {
            // Only these stored states may be replaced by a later setGuideState call.
            return this == SHOWN || this == CLOSED || this == NO_JAVA_PROJECTS;
        }

        private boolean requiresNull() {
            // These states are written only when nothing valid is stored yet.
            return this == NOT_APPLICABLE || this == NO_JAVA_PROJECTS;
        }
    }
}
