package com.intellij.openapi.options;

/** Stand-in for IntelliJ IDEA's ConfigurableGroup. */
public interface ConfigurableGroup {
  Configurable[] getConfigurables();
}
