package com.intellij.execution.remote;

import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;

/** Stand-in for IntelliJ IDEA's RemoteConfiguration: attaching to a JVM started elsewhere. */
public abstract class RemoteConfiguration implements RunConfiguration, ModuleRunProfile {
}
