package com.talnolio.jrebel.ide.jdev.storage;

import oracle.javatools.data.PropertyStorage;

/**
 * The add-in's settings in JDeveloper's property storage: the IDE preferences and each project's properties.
 */
public final class JDeveloperStorageAdapter {

  private static final String IDE_DATA_KEY = "com.talnolio.jrebel.config.RebelIdePreferences";
  private static final String PROJECT_DATA_KEY = "com.talnolio.jrebel.ide.jdev.preferences.RebelProjectProperties";

  public static PropertyStorageBackedStorage getIdePreferencesStorage(PropertyStorage storage) {
    return new PropertyStorageBackedStorage(storage.getProperties().getOrCreateHashStructure(IDE_DATA_KEY));
  }

  public static PropertyStorageBackedStorage getProjectPreferencesStorage(PropertyStorage storage) {
    return new PropertyStorageBackedStorage(storage.getProperties().getOrCreateHashStructure(PROJECT_DATA_KEY));
  }
}
