package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's DataKeys. */
public class DataKeys {
  public static final DataKey<Project> PROJECT = DataKey.create("project");
  public static final DataKey<Module> MODULE = DataKey.create("module");
}
