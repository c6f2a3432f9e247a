package com.intellij.openapi.components;

/** Stand-in for IntelliJ IDEA's ProjectComponent: created for each open project from plugin.xml. */
public interface ProjectComponent extends BaseComponent {
  void projectOpened();

  void projectClosed();
}
