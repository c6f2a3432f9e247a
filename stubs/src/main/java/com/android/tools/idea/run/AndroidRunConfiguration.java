package com.android.tools.idea.run;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.android.tools.idea.run.editor.LaunchOptionState;
import com.android.tools.idea.run.editor.SpecificActivityLaunch;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.android.sdk.AndroidSdkUtils;

/**
 * Stand-in for Android Studio's AndroidRunConfiguration: runs a module's app on the devices of the IDE's debug bridge
 * (the device picker's choice; see AndroidSdkUtils).
 */
public class AndroidRunConfiguration implements RunConfiguration {
  public String MODE = "default_activity";
  public String PM_INSTALL_OPTIONS = "";
  public String ACTIVITY_EXTRA_FLAGS = "";
  public boolean CLEAR_LOGCAT = false;

  private final Project project;
  private final Module module;
  private final Map<String, LaunchOptionState> launchOptions = new HashMap<String, LaunchOptionState>();

  public AndroidRunConfiguration(Project project, Module module) {
    this.project = project;
    this.module = module;
    launchOptions.put(SpecificActivityLaunch.ID, new SpecificActivityLaunch.State());
  }

  public Module[] getModules() {
    return module == null ? new Module[0] : new Module[] {module};
  }

  public LaunchOptionState getLaunchOptionState(String launchOptionId) {
    return launchOptions.get(launchOptionId);
  }

  @Override
  public RunProfileState getState(Executor executor, ExecutionEnvironment env) throws ExecutionException {
    AndroidDebugBridge bridge = AndroidSdkUtils.getDebugBridge(project);
    try {
      Iterable<IDevice> devices = bridge == null ? Collections.<IDevice>emptyList() : AndroidSdkUtils.getDevices(bridge);
      return new AndroidRunState(env, module, DeviceFutures.forDevices(devices));
    } catch (Exception e) {
      throw new ExecutionException("Cannot list the devices: " + e);
    }
  }

  @Override
  public String getName() {
    return module == null ? "app" : module.getName();
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public ConfigurationType getType() {
    return null;
  }
}
