package com.intellij.openapi.components;

/** Stand-in for IntelliJ IDEA's BaseComponent (IDEA can't be had): a component that plugin.xml registers. */
public interface BaseComponent {
  void initComponent();

  void disposeComponent();

  String getComponentName();
}
