package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's ConfigurationFactory: makes run configurations of its type. */
public abstract class ConfigurationFactory {
  public abstract RunConfiguration createTemplateConfiguration(Project project);
}
