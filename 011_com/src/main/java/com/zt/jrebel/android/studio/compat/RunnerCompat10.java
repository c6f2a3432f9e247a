/*
 * Implements RunnerCompat against the org.jetbrains.android.run classes. It recognises Android run
 * configurations and running states, reads the launch mode and activity, and changes how a running
 * state deploys and launches. Most methods cast their argument without checking, so callers test
 * with isAndroidRunConfig or isAndroidRunningState first; otherwise a ClassCastException follows.
 * setAppLauncher swaps the state's private launcher through reflection, while setDeploy uses the
 * state's own setter.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.TimeoutException;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.util.ExecutionErrorDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.hJ;

import java.io.IOException;
import java.lang.reflect.Field;

import org.jetbrains.android.run.AndroidRunningState;
import org.slf4j.Logger;

public class RunnerCompat10 implements RunnerCompat {
    /**
     * Records reflection failures in setAppLauncher before they are rethrown.
     */
    public static final Logger log = hJ.a(RunnerCompat10.class);

    public boolean isAndroidRunConfig(RunConfiguration config) {
        return config instanceof org.jetbrains.android.run.AndroidRunConfiguration;
    }

    public Module[] getModules(RunConfiguration config) {
        //noinspection ConstantConditions
        return ((org.jetbrains.android.run.AndroidRunConfiguration) config).getModules();
    }

    /**
     * Maps MODE as follows. "specific_activity" gives SPECIFIED_ACTIVITY and "do_nothing" gives
     * NONE. Any other value gives DEFAULT_ACTIVITY, including null, because the literals sit on
     * the left of equals.
     */
    public LaunchMode getLaunchMode(RunConfiguration config) {
        org.jetbrains.android.run.AndroidRunConfiguration runconfig = (org.jetbrains.android.run.AndroidRunConfiguration) config;
        String mode = runconfig.MODE;
        if ("specific_activity".equals(mode)) {
            return LaunchMode.SPECIFIED_ACTIVITY;
        }
        if ("do_nothing".equals(mode)) {
            return LaunchMode.NONE;
        }

        return LaunchMode.DEFAULT_ACTIVITY;
    }

    /**
     * Returns the raw ACTIVITY_CLASS field whatever the launch mode is.
     */
    public String getLaunchActivity(RunConfiguration config) {
        org.jetbrains.android.run.AndroidRunConfiguration runconfig = (org.jetbrains.android.run.AndroidRunConfiguration) config;
        return runconfig.ACTIVITY_CLASS;
    }

    public boolean isAndroidRunningState(RunProfileState state) {
        return state instanceof org.jetbrains.android.run.AndroidRunningState;
    }

    public RunConfiguration getConfigurationFromState(RunProfileState state) {
        return ((org.jetbrains.android.run.AndroidRunningState) state).getConfiguration();
    }

    public void setAppLauncher(RunProfileState state, final JRebelApplauncher launchCallback) throws ExecutionException {
        // This launcher performs no launch itself and immediately reports NOTHING_TO_DO. Instead
        // it queues the callback via invokeLater, with the same state and device, to run later on
        // the application's event thread.
        org.jetbrains.android.run.AndroidApplicationLauncher noLaunch = new org.jetbrains.android.run.AndroidApplicationLauncher() {
            public LaunchResult launch(final AndroidRunningState androidRunningState, IDevice iDevice) throws IOException, AdbCommandRejectedException, TimeoutException {
                ApplicationManager.getApplication().invokeLater(new Runnable() {
                    public void run() {
                        try {
                            launchCallback.launchApp(androidRunningState, iDevice);
                        } catch (ExecutionException e) {
                            ExecutionErrorDialog.show(e, "JRebel for Android",
                                    androidRunningState.getEnvironment().getProject());
                        }
                    }
                });
                return LaunchResult.NOTHING_TO_DO;
            }
        };

        Field f;
        try {
            // The field is private to AndroidRunningState, so it is located on that class and made
            // accessible. Either reflection failure is logged and rethrown as an
            // ExecutionException.
            f = AndroidRunningState.class.getDeclaredField("myApplicationLauncher");
            f.setAccessible(true);
            f.set(state, noLaunch);
        } catch (NoSuchFieldException e) {
            log.error("Could not set noLaunch on android runstate", e);
            throw new ExecutionException(e);
        } catch (IllegalAccessException e) {
            log.error("Could not set noLaunch on android runstate", e);
            throw new ExecutionException(e);
        }
    }

    /**
     * Unlike the other runner variants, this uses the state's public setter, so no reflection is
     * involved.
     */
    public void setDeploy(RunProfileState state, boolean deploy) {
        ((AndroidRunningState) state).setDeploy(deploy);
    }

    public ExecutionEnvironment getEnvironment(RunProfileState state) {
        return ((AndroidRunningState) state).getEnvironment();
    }

    public Module getModule(RunProfileState state) {
        return ((AndroidRunningState) state).getModule();
    }
}
