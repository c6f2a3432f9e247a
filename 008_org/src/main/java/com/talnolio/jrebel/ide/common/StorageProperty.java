package com.talnolio.jrebel.ide.common;

/**
 * A typed value kept under a key in an {@link IdeStorage}, with a default for a missing or unreadable value.
 */
public abstract class StorageProperty<T> {

  private final String key;
  private final T defaultValue;
  private final IdeStorage storage;

  protected StorageProperty(String key, T defaultValue, IdeStorage storage) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.storage = storage;
  }

  protected abstract T parse(String value);

  public T get() {
    String value = storage.getString(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return parse(value);
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public void set(T value) {
    storage.setString(key, value == null ? null : value.toString());
  }
}
