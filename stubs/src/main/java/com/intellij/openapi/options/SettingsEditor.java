package com.intellij.openapi.options;

/** Stand-in for IntelliJ IDEA's SettingsEditor. */
public abstract class SettingsEditor<Settings> {
}
