package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for IntelliJ IDEA's RunManager of a project: its run configurations, one of them selected. */
public class RunManager {
  private final Project project;
  private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<RunnerAndConfigurationSettings>();
  private volatile RunnerAndConfigurationSettings selected;

  public RunManager(Project project) {
    this.project = project;
  }

  public static RunManager getInstance(Project project) {
    return project.getService(RunManager.class);
  }

  /** A configuration of the factory's type, not added to the project's. */
  public RunnerAndConfigurationSettings createRunConfiguration(String name, ConfigurationFactory factory) {
    final RunConfiguration template = factory.createTemplateConfiguration(project);
    return new RunnerAndConfigurationSettings(template) {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  public void addConfiguration(RunnerAndConfigurationSettings configuration) {
    settings.add(configuration);
  }

  public RunnerAndConfigurationSettings getSelectedConfiguration() {
    return selected;
  }

  public void setSelectedConfiguration(RunnerAndConfigurationSettings configuration) {
    selected = configuration;
  }
}
