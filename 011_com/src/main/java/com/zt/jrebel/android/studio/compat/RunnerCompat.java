package com.zt.jrebel.android.studio.compat;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;

/**
 * Implementations cast configurations and states to the IDE's Android types. Callers should check
 * isAndroidRunConfig or isAndroidRunningState first.
 */
public interface RunnerCompat {
  /**
   * Derived from the configuration's mode string. Any mode not recognised, including null, counts
   * as DEFAULT_ACTIVITY.
   */
  enum LaunchMode {
    DEFAULT_ACTIVITY,
    SPECIFIED_ACTIVITY,
    NONE
  }

  boolean isAndroidRunConfig(RunConfiguration configuration);

  Module[] getModules(RunConfiguration configuration);

  LaunchMode getLaunchMode(RunConfiguration configuration);

  String getLaunchActivity(RunConfiguration configuration);

  String getPmInstallOptions(RunConfiguration configuration);

  String getActivityExtraFlags(RunConfiguration configuration);

  boolean clearLogcatBeforeRun(RunConfiguration configuration);

  boolean isAndroidRunningState(RunProfileState state);

  RunConfiguration getConfigurationFromState(RunProfileState state);

  ExecutionEnvironment getEnvironment(RunProfileState state);

  Module getModule(RunProfileState state);

  /**
   * @param state a state on which app launcher should be replaced
   * @param applauncher an implementation to be used as app launcher
   */
  void setAppLauncher(RunProfileState state, JRebelApplauncher applauncher) throws ExecutionException;

  /**
   * @param state a state to set the flag on
   * @param deploy a flag indicating whether we should deploy the app
   */
  void setDeploy(RunProfileState state, boolean deploy) throws ExecutionException;

  /**
   * @param state a state on which the app should be launched
   * @param applauncher an implementation to be used as app launcher
   * @return true if the launch was started
   */
  boolean launchImmediately(RunProfileState state, JRebelApplauncher applauncher) throws ExecutionException;
}
