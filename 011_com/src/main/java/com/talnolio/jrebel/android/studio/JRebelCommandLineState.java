/*
 * Holds the run state for a JRebel for Android launch. It carries the module, activation settings,
 * app name and launch id fixed when the launch was prepared, and it builds its JVM parameters by
 * delegating to the supplied JavaParamsFactory.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.studio.args.StudioArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JRebelCommandLineState extends JavaCommandLineState {
  public static final Logger LOG = LoggerFactory.getLogger(JRebelCommandLineState.class);
  private final StudioArguments arguments;
  private final ActivationConfig activation;
  private final Module module;
  private final JavaParamsFactory paramsFactory;
  private final String appName;
  private final String launchId;
  /**
   * Volatile so that a value written by setLaunchTime on one thread is visible to getLaunchTime on
   * another. It stays 0 until it is set.
   */
  private volatile long launchTime = 0;

  protected JRebelCommandLineState(
      ExecutionEnvironment environment,
      StudioArguments arguments,
      ActivationConfig activation,
      Module module,
      JavaParamsFactory paramsFactory,
      String appName,
      String launchId) {
    super(environment);
    this.arguments = arguments;
    this.activation = activation;
    this.module = module;
    this.paramsFactory = paramsFactory;
    this.appName = appName;
    this.launchId = launchId;
  }

  @Override
  protected JavaParameters createJavaParameters() throws ExecutionException {
    // Parameters are built only when the platform asks for them, not in the constructor.
    return paramsFactory.createParameters();
  }

  /**
   * @return false, the default Java program runner actions are not added
   */
  @Override
  public boolean shouldAddJavaProgramRunnerActions() {
    return false;
  }

  public ActivationConfig getActivation() {
    return activation;
  }

  public Module getModule() {
    return module;
  }

  public String getAppName() {
    return appName;
  }

  /**
   * The launch id is the key under which the runner looks up the running service once the process
   * starts.
   */
  public String getLaunchId() {
    return launchId;
  }

  public long getLaunchTime() {
    return launchTime;
  }

  public void setLaunchTime(long launchTime) {
    this.launchTime = launchTime;
  }

}
