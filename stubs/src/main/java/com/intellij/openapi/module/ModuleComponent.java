package com.intellij.openapi.module;

import com.intellij.openapi.components.BaseComponent;

/** Stand-in for IntelliJ IDEA's ModuleComponent: created for each module from plugin.xml. */
public interface ModuleComponent extends BaseComponent {
  void projectOpened();

  void projectClosed();

  void moduleAdded();
}
