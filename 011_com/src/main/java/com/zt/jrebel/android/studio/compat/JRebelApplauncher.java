package com.zt.jrebel.android.studio.compat;

import com.android.ddmlib.IDevice;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;

/**
 * Launches the app with JRebel for Android on the device that Android Studio picked, in place of its own launch.
 */
public interface JRebelApplauncher {

  void launchApp(RunProfileState state, IDevice device) throws ExecutionException;

  void handleError(Exception e);
}
