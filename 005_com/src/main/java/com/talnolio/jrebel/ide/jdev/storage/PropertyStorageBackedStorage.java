package com.talnolio.jrebel.ide.jdev.storage;

import com.talnolio.jrebel.ide.common.IdeStorage;

import oracle.javatools.data.HashStructure;

/**
 * An {@link IdeStorage} over one node of JDeveloper's property storage.
 */
public class PropertyStorageBackedStorage extends IdeStorage {

  private final HashStructure hash;

  public PropertyStorageBackedStorage(HashStructure hash) {
    this.hash = hash;
  }

  @Override
  public String getString(String key) {
    return hash.getString(key);
  }

  @Override
  public void setString(String key, String value) {
    hash.putString(key, value);
  }

  public String getStringOrSetDefault(String key, String defaultValue) {
    String value = getString(key);
    if (value == null) {
      setString(key, defaultValue);
      value = defaultValue;
    }
    return value;
  }

  public boolean getBooleanOrSetDefault(String key, boolean defaultValue) {
    return Boolean.parseBoolean(getStringOrSetDefault(key, String.valueOf(defaultValue)));
  }

  public void setBoolean(String key, boolean value) {
    setString(key, String.valueOf(value));
  }
}
