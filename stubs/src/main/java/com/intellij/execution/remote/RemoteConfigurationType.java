package com.intellij.execution.remote;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's RemoteConfigurationType ("Remote": attach the debugger to a JVM's JDWP socket). */
public class RemoteConfigurationType implements ConfigurationType {
  private static final RemoteConfigurationType INSTANCE = new RemoteConfigurationType();

  public static RemoteConfigurationType getInstance() {
    return INSTANCE;
  }

  public String getId() {
    return "Remote";
  }

  public ConfigurationFactory getFactory() {
    return new ConfigurationFactory() {
      @Override
      public RunConfiguration createTemplateConfiguration(final Project project) {
        return new RemoteConfiguration() {
          public RunProfileState getState(Executor executor, ExecutionEnvironment env) {
            return null;
          }

          public String getName() {
            return "Remote";
          }

          public Project getProject() {
            return project;
          }

          public ConfigurationType getType() {
            return INSTANCE;
          }

        };
      }
    };
  }
}
