package com.intellij.openapi.module;

/** Stand-in for IntelliJ IDEA's ModuleType. */
public abstract class ModuleType {
  private final String id;

  protected ModuleType(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
