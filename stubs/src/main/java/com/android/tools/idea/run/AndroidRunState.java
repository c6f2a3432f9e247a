package com.android.tools.idea.run;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;

/** Stand-in for Android Studio's AndroidRunState: an Android run about to install and launch the app on its devices. */
public class AndroidRunState implements RunProfileState {
  private final ExecutionEnvironment myEnv;
  private final Module myModule;
  private final DeviceFutures myDeviceFutures;

  public AndroidRunState(ExecutionEnvironment env, Module module, DeviceFutures deviceFutures) {
    myEnv = env;
    myModule = module;
    myDeviceFutures = deviceFutures;
  }

  @Override
  public RunnerSettings getRunnerSettings() {
    return myEnv.getRunnerSettings();
  }
}
