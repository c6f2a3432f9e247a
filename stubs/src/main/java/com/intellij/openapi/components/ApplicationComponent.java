package com.intellij.openapi.components;

/** Stand-in for IntelliJ IDEA's ApplicationComponent: created once for the IDE from plugin.xml. */
public interface ApplicationComponent extends BaseComponent {
}
