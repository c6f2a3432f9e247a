/*
 * Wraps an existing execution environment in a run profile that hands back a prepared state,
 * keeping the original profile's name and choosing a run or debug icon. wrapEnvironment copies the
 * environment through the platform builder and replaces only its run profile.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;

import javax.swing.Icon;

/**
* Run profile returning a fixed state, used to wrap an execution environment.
*/
public class DebugRunProfile implements RunProfile {
  private final RunProfileState state;
  private final String name;
  private final boolean debug;

  public DebugRunProfile(RunProfileState state, String name, boolean debug) {
    this.state = state;
    this.name = name;
    this.debug = debug;
  }

  /**
   * Get state which should be used at run
   * @param executor Executor
   * @param executionEnvironment Execution environment
   * @return state
   */
  public RunProfileState getState(Executor executor, ExecutionEnvironment executionEnvironment) throws ExecutionException {
    // Ignores both arguments, so every execution of this profile reuses the one state object
    // passed at construction.
    return state;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Icon getIcon() {
    // wrapEnvironment sets the flag from the executor id, so the JRebel debug executor gets the
    // debug icon and any other executor gets the run icon.
    return debug ? IdeTheme.PluginIcons.getDebugIcon13() : IdeTheme.PluginIcons.getRunIcon13();
  }

  public static ExecutionEnvironment wrapEnvironment(ExecutionEnvironment environment, RunProfileState state) {
    RunProfile runProfile = environment.getRunProfile();
    // Exact string match on the executor id; any other id yields false.
    boolean jrebel = "Debug with JRebel for Android".equals(environment.getExecutor().getId());
    DebugRunProfile runProfileWrapper = new DebugRunProfile(state, runProfile.getName(), jrebel);
    ExecutionEnvironmentBuilder environmentBuilder = new ExecutionEnvironmentBuilder(environment);
    environmentBuilder.runProfile(runProfileWrapper);
    return environmentBuilder.build();
  }

}
