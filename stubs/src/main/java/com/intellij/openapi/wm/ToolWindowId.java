package com.intellij.openapi.wm;

/** Stand-in for IntelliJ IDEA's ToolWindowId. */
public interface ToolWindowId {
  String RUN = "Run";
  String DEBUG = "Debug";
}
