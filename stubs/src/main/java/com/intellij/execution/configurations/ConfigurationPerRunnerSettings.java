package com.intellij.execution.configurations;

/** Stand-in for IntelliJ IDEA's ConfigurationPerRunnerSettings. */
public class ConfigurationPerRunnerSettings {
}
