package com.intellij.openapi.updateSettings.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for IntelliJ IDEA's UpdateSettings: the custom plug-in repositories (kept for the session). */
public class UpdateSettings {
  private static final UpdateSettings INSTANCE = new UpdateSettings();
  private final List<String> storedPluginHosts = new CopyOnWriteArrayList<String>();

  public static UpdateSettings getInstance() {
    return INSTANCE;
  }

  public List<String> getStoredPluginHosts() {
    return storedPluginHosts;
  }
}
