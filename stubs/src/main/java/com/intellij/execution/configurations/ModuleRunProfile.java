package com.intellij.execution.configurations;

/** Stand-in for IntelliJ IDEA's ModuleRunProfile: a profile that runs a module's code. */
public interface ModuleRunProfile extends RunProfile {
}
