package com.intellij.execution.configurations;

/** Stand-in for IntelliJ IDEA's ConfigurationInfoProvider. */
public interface ConfigurationInfoProvider {
}
