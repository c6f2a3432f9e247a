package com.talnolio.jrebel.android.studio;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.zt.jrebel.android.studio.compat.RunnerCompat;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a run goes through JRebel for Android: its executor is one of the plug-in's, the licence (or the
 * trial) allows it, and the run configuration is an Android one.
 */
public class JRebelAndroidRunnerHandler {
  private static final Logger logger = LoggerFactory.getLogger(JRebelAndroidRunnerHandler.class);

  private final Supplier<Boolean> trialChecker;
  private final RunnerCompat runnerCompat;
  private final MetricsComponent metrics;
  private final PropertiesComponent ideProperties;

  public JRebelAndroidRunnerHandler(Supplier<Boolean> trialChecker, RunnerCompat runnerCompat, MetricsComponent metrics,
                                    PropertiesComponent ideProperties) {
    this.trialChecker = trialChecker;
    this.runnerCompat = runnerCompat;
    this.metrics = metrics;
    this.ideProperties = ideProperties;
  }

  public static boolean canHandle(String executorId) {
    return JRebelAndroidExecutor.EXECUTOR_ID.equals(executorId) || JRebelAndroidDebugExecutor.EXECUTOR_ID.equals(executorId);
  }

  /**
   * A run starts only when the licence or the trial allows it (the check shows the licence dialogs when it does not).
   */
  public boolean shouldExecute(ExecutionEnvironment environment) {
    boolean allowed = Boolean.TRUE.equals(trialChecker.get());
    logger.debug("Run of {} allowed by the licence: {}", environment.getRunProfile().getName(), allowed);
    return allowed;
  }

  /**
   * Only Android runs are launched with JRebel for Android; others go on as they are.
   */
  public boolean shouldLaunch(Project project, RunProfileState state) {
    return !runnerCompat.isAndroidRunningState(state) || runnerCompat.getModule(state) != null;
  }

  public boolean shouldRunJRebel(ExecutionEnvironment environment, JRebelCommandLineState state) {
    return state.getModule() != null;
  }

  public boolean shouldDebugJRebel(ExecutionEnvironment environment, JRebelCommandLineState state) {
    return state.getModule() != null;
  }
}
