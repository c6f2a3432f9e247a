package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's RunConfiguration. */
public interface RunConfiguration extends RunProfile {
  Project getProject();

  ConfigurationType getType();
}
