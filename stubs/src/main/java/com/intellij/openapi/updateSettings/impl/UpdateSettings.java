package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.util.PropertiesComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for IntelliJ IDEA's UpdateSettings: the custom plug-in repositories, kept among the IDE's properties. */
public class UpdateSettings {
  private static final UpdateSettings INSTANCE = new UpdateSettings();
  private static final String KEY = "updates.storedPluginHosts";

  private final List<String> storedPluginHosts = new ArrayList<String>() {
    @Override
    public boolean add(String host) {
      boolean added = super.add(host);
      save();
      return added;
    }

    @Override
    public boolean remove(Object host) {
      boolean removed = super.remove(host);
      save();
      return removed;
    }
  };

  private UpdateSettings() {
    String saved = PropertiesComponent.getInstance().getValue(KEY);
    if (saved != null && !saved.isEmpty()) storedPluginHosts.addAll(Arrays.asList(saved.split("\n")));
  }

  public static UpdateSettings getInstance() {
    return INSTANCE;
  }

  public List<String> getStoredPluginHosts() {
    return storedPluginHosts;
  }

  private void save() {
    PropertiesComponent.getInstance().setValue(KEY, String.join("\n", storedPluginHosts));
  }
}
