/*
 * Builds one setup-guide metrics report from an Action, which names what just happened, and a
 * GuideState snapshot, which holds the status of each guide step. build() turns both into a
 * ReportMessage of key/value pairs, using each enum constant's metricName string as the value.
 * GuideState is made only through its nested Builder, which holds each value until build() passes
 * them all to the private constructor. The Source enum decides whether a configuration-source key
 * is written at all: a constant made without a name has send set to false and is left out of the
 * message. State groups the per-step status enums; Activation has LICENSE_LOST where the other
 * three have LOCKED.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

/**
 * The metrics sender calls build with the license info and two metadata objects; only the license
 * info is read here, and the rest of the content comes from the action and state fixed at
 * construction.
 */
class SetupGuideMessageBuilder implements MessageBuilder {
    private final Action action;
    private final GuideState guideState;

    SetupGuideMessageBuilder(Action action, GuideState guideState) {
        this.action = action;
        this.guideState = guideState;
    }

    @Override
    public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetaData,
            JRebelMetadata jRebelMetadata) {
        // The message type tags the report as a setup-guide event and carries the license info
        // given to build.
        ReportMessage message = new ReportMessage(MessageType.IdeSetupGuide, sdkLicenseInfo);

        // These five keys are always present, so each of the GuideState fields read here must be
        // set: reading metricName from a null field throws NullPointerException.
        message
            .add("action", action.metricName)
            .add("step-activation", guideState.activationState.metricName)
            .add("step-project-conf", guideState.projectConfState.metricName)
            .add("step-startup-conf", guideState.startupConfState.metricName)
            .add("step-reload", guideState.reloadState.metricName);
        // A source key is added only for constants whose send flag is true, so INCOMPLETE is never
        // written. For example, a project configuration found as DETECTED adds
        // "step-project-conf-source" = "detected".
        if (guideState.projectConfSource.send) {
            message.add("step-project-conf-source", guideState.projectConfSource.metricName);
        }
        if (guideState.startupConfSource.send) {
            message.add("step-startup-conf-source", guideState.startupConfSource.metricName);
        }
        // The key is added only when the guide is disabled by configuration, so its absence means
        // false.
        if (GuideModel.disabledInConfiguration()) {
            message.add("guide-disabled", "true");
        }

        return message;
    }


    /**
     * metricName is private, but build can still read it because both sit in the same top-level
     * class.
     */
    public enum Action {
        FIRST_SHOWN("guide-first-shown"),
        FIRST_CLOSED("guide-first-closed"),
        REOPENED("guide-reopened"),
        ACTIVATION_COMPLETED("activation-completed"),
        ACTIVATION_LOST("activation-lost"),
        PROJECT_CONF_MARKED_COMPLETE("project-conf-marked-complete"),
        PROJECT_CONF_DETECTED("project-conf-detected"),
        STARTUP_CONF_MARKED_COMPLETE("startup-conf-marked-complete"),
        STARTUP_CONF_DETECTED("startup-conf-detected"),
        RELOAD_DETECTED("reload-detected"),
        DISABLED("guide-disabled"),
        DISABLED_UI("guide-disabled-ui"),
        AUTOCOMPILE_ENABLED("autocompile-enabled"),
        AUTOCOMPILE_SKIPPED("autocompile-skipped"),
        ;

        private final String metricName;

        Action(String metricName) {
            this.metricName = metricName;
        }
    }


    /**
     * An immutable snapshot of every step's status at the moment it was built. The constructor is
     * private, so instances come only from Builder.
     */
    static class GuideState {
        final State.Activation activationState;
        final State.StartupConf startupConfState;
        final Source startupConfSource;
        final State.ProjectConf projectConfState;
        final Source projectConfSource;
        final State.Reload reloadState;

        private GuideState(
                @NotNull State.Activation activationState,
                @NotNull State.StartupConf startupConfState,
                @NotNull Source startupConfSource,
                @NotNull State.ProjectConf projectConfState,
                @NotNull Source projectConfSource,
                @NotNull State.Reload reloadState) {
            this.activationState = activationState;
            this.startupConfState = startupConfState;
            this.startupConfSource = startupConfSource;
            this.projectConfState = projectConfState;
            this.projectConfSource = projectConfSource;
            this.reloadState = reloadState;
        }

        @Override
        public String toString() {
            return "GuideState{" +
                    "activationState=" + activationState +
                    ", startupConfState=" + startupConfState +
                    ", startupConfSource=" + startupConfSource +
                    ", projectConfState=" + projectConfState +
                    ", projectConfSource=" + projectConfSource +
                    ", reloadState=" + reloadState +
                    '}';
        }

        /**
         * Each setter returns this so calls can be chained. A setter that is never called leaves
         * its field null, and build passes that null through unchanged.
         */
        public static class Builder {
            private State.Activation activationState;
            private State.StartupConf startupConfState;
            private Source startupConfSource;
            private State.ProjectConf projectConfState;
            private Source projectConfSource;
            private State.Reload reloadState;

            Builder activationState(State.Activation activationState) {
                this.activationState = activationState;
                return this;
            }

            Builder startupConfState(State.StartupConf startupConfState) {
                this.startupConfState = startupConfState;
                return this;
            }

            Builder startupConfSource(Source startupConfSource) {
                this.startupConfSource = startupConfSource;
                return this;
            }

            Builder projectConfState(State.ProjectConf projectConfState) {
                this.projectConfState = projectConfState;
                return this;
            }

            Builder projectConfSource(Source projectConfSource) {
                this.projectConfSource = projectConfSource;
                return this;
            }

            Builder reloadState(State.Reload reloadState) {
                this.reloadState = reloadState;
                return this;
            }

            public GuideState build() {
                return new GuideState(
                        activationState,
                        startupConfState,
                        startupConfSource,
                        projectConfState,
                        projectConfSource,
                        reloadState
                );
            }
        }
    }


    /**
     * Groups one status enum per guide step, and each constant maps to the string sent in the
     * report.
     */
    static class State {
        enum Activation {
            COMPLETE("complete"),
            INCOMPLETE("incomplete"),
            LICENSE_LOST("license-lost"),
            ;

            final String metricName;

            Activation(String metricName) {
                this.metricName = metricName;
            }
        }

        enum ProjectConf {
            COMPLETE("complete"),
            INCOMPLETE("incomplete"),
            LOCKED("locked"),
            ;

            final String metricName;

            ProjectConf(String metricName) {
                this.metricName = metricName;
            }
        }

        enum StartupConf {
            COMPLETE("complete"),
            INCOMPLETE("incomplete"),
            LOCKED("locked"),
            ;

            final String metricName;

            StartupConf(String metricName) {
                this.metricName = metricName;
            }
        }

        enum Reload {
            COMPLETE("complete"),
            INCOMPLETE("incomplete"),
            LOCKED("locked"),
            ;

            final String metricName;

            Reload(String metricName) {
                this.metricName = metricName;
            }
        }
    }


    /**
     * Records how a configuration step became complete. The constant's name() is what gets stored
     * in preferences and parsed back with valueOf, while metricName is what appears in the report.
     */
    enum Source {
        INCOMPLETE,
        USER_MARKED("user-marked"),
        DETECTED("detected"),
        RELOAD("reload")
        ;

        final String metricName;
        private final boolean send;

        /**
         * send controls whether build adds the matching "-source" key. The one-argument
         * constructor sets it to true and the no-argument constructor sets it to false.
         */
        Source(boolean send, String metricName) {
            this.send = send;
            this.metricName = metricName;
        }

        Source(String metricName) {
            this(true, metricName);
        }

        /**
         * Used only by INCOMPLETE: its metricName is null and send is false, so build never reads
         * that null.
         */
        Source() {
            this(false, null);
        }
    }
}
