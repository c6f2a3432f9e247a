/*
 * Adapts AndroidRunConfiguration and AndroidRunState for RunnerCompat callers. getModules
 * tolerates other configuration types, but the other configuration getters cast unchecked and read
 * public fields. State getters reach the private fields myEnv, myModule and myDeviceFutures by
 * reflection and wrap failures in RuntimeException. launchImmediately takes the launched-device
 * future of the first DeviceFutures entry and starts the applauncher on it, immediately or when it
 * completes. setAppLauncher and setDeploy always throw UnsupportedOperationException.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ddmlib.IDevice;
import com.android.tools.idea.run.AndroidRunConfiguration;
import com.android.tools.idea.run.AndroidRunState;
import com.android.tools.idea.run.DeviceFutures;
import com.android.tools.idea.run.editor.LaunchOptionState;
import com.android.tools.idea.run.editor.SpecificActivityLaunch;
import com.google.common.util.concurrent.ListenableFuture;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunnerCompat22Preview1 implements RunnerCompat {

  public static final Logger log = LoggerFactory.getLogger(RunnerCompat22Preview1.class);

  @Override
  public boolean isAndroidRunConfig(RunConfiguration configuration) {
    return configuration instanceof AndroidRunConfiguration;
  }

  @Override
  public Module[] getModules(RunConfiguration configuration) {
    // A non-Android configuration yields an empty array here, whereas the getters below would
    // throw ClassCastException.
    if (!(configuration instanceof AndroidRunConfiguration)) {
      return new Module[0];
    }
    return ((AndroidRunConfiguration) configuration).getModules();
  }

  @Override
  public LaunchMode getLaunchMode(RunConfiguration configuration) {
    AndroidRunConfiguration conf = (AndroidRunConfiguration) configuration;
    // MODE maps as follows: "specific_activity" to SPECIFIED_ACTIVITY, "do_nothing" to NONE, and
    // null or anything else to DEFAULT_ACTIVITY, with no null check needed because equals is
    // called on the literal.
    String mode = conf.MODE;

    if ("specific_activity".equals(mode)) {
      return LaunchMode.SPECIFIED_ACTIVITY;
    }
    else if ("do_nothing".equals(mode)) {
      return LaunchMode.NONE;
    }
    else {
      return LaunchMode.DEFAULT_ACTIVITY;
    }
  }

  @Override
  public String getLaunchActivity(RunConfiguration configuration) {
    AndroidRunConfiguration conf = (AndroidRunConfiguration) configuration;
    // The specific-activity option state is read whatever MODE holds; if it is absent or not a
    // SpecificActivityLaunch.State, the result is null.
    LaunchOptionState specificActivityState = conf.getLaunchOptionState("specific_activity");
    if (specificActivityState instanceof SpecificActivityLaunch.State) {
      SpecificActivityLaunch.State activityState = (SpecificActivityLaunch.State) specificActivityState;
      return activityState.ACTIVITY_CLASS;
    }

    return null;
  }

  @Override
  public String getPmInstallOptions(RunConfiguration configuration) {
    return ((AndroidRunConfiguration) configuration).PM_INSTALL_OPTIONS;
  }

  @Override
  public boolean clearLogcatBeforeRun(RunConfiguration configuration) {
    return ((AndroidRunConfiguration) configuration).CLEAR_LOGCAT;
  }

  @Override
  public String getActivityExtraFlags(RunConfiguration configuration) {
    return (((AndroidRunConfiguration) configuration).ACTIVITY_EXTRA_FLAGS);
  }

  @Override
  public boolean isAndroidRunningState(RunProfileState state) {
    return state instanceof AndroidRunState;
  }

  @Override
  public RunConfiguration getConfigurationFromState(RunProfileState state) {
    // Built on getEnvironment, so any reflective failure arrives here as RuntimeException.
    return getEnvironment(state).getRunnerAndConfigurationSettings().getConfiguration();
  }

  @Override
  public ExecutionEnvironment getEnvironment(RunProfileState state) {
    try {
      // The private field must be declared on AndroidRunState itself, since getDeclaredField
      // ignores superclasses; lookup or access failures become RuntimeException.
      Field myEnvField = AndroidRunState.class.getDeclaredField("myEnv");
      myEnvField.setAccessible(true);
      return (ExecutionEnvironment) myEnvField.get(state);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Module getModule(RunProfileState state) {
    try {
      // Same reflective access as myEnv, so a state whose class lacks this declared field throws
      // RuntimeException.
      Field myModuleField = AndroidRunState.class.getDeclaredField("myModule");
      myModuleField.setAccessible(true);
      return (Module) myModuleField.get(state);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void setAppLauncher(RunProfileState state, JRebelApplauncher applauncher) throws ExecutionException {
    throw new UnsupportedOperationException("setAppLauncher should not be called on this AS version");
  }

  @Override
  public void setDeploy(RunProfileState state, boolean deploy) throws ExecutionException {
    throw new UnsupportedOperationException("setDeploy should not be called on this AS version");
  }

  @Override
  public boolean launchImmediately(RunProfileState state, JRebelApplauncher launcher) throws ExecutionException {
    try {
      Field myDeviceFuturesField = AndroidRunState.class.getDeclaredField("myDeviceFutures");
      myDeviceFuturesField.setAccessible(true);
      // Takes the launched-device future of the first DeviceFutures entry; an empty device list
      // throws IndexOutOfBoundsException, which the RuntimeException catch rethrows as is.
      final ListenableFuture<IDevice> deviceFuture = ((DeviceFutures) myDeviceFuturesField.get(state)).getDevices().get(0).getLaunchedDevice();
      if (deviceFuture.isDone()) {
        // On a failed future, get() throws java.util.concurrent.ExecutionException, which is not
        // the imported IDE type and so is wrapped in RuntimeException by the last catch.
        launcher.launchApp(state, deviceFuture.get());
      }
      else {
        // Deferred path: the method has already returned, so the callback reports every failure
        // through handleError, each wrapped in an extra IDE ExecutionException.
        deviceFuture.addListener(new Runnable() {
          @Override
          public void run() {
            try {
              IDevice device;
              try {
                device = deviceFuture.get();
              }
              catch (Exception e) {
                throw new ExecutionException(e);
              }

              launcher.launchApp(state, device);
            }
            catch (Exception e) {
              launcher.handleError(new ExecutionException(e));
            }
          }
        }, new Executor() {
          @Override
          public void execute(Runnable command) {
            command.run();
          }
        });
      }
    }
    catch (ExecutionException e) {
      // IDE ExecutionException here, and unchecked exceptions in the next catch, are rethrown
      // unchanged so they are not wrapped twice.
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }

    // Returns true for both the immediate and the deferred launch.
    return true;
  }
}
