package com.intellij.execution.configurations;

/** Stand-in for IntelliJ IDEA's ConfigurationType: the kind of a run configuration (Application, WebSphere, ...). */
public interface ConfigurationType {
  String getId();
}
