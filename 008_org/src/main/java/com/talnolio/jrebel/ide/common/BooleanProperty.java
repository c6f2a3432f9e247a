package com.talnolio.jrebel.ide.common;

/**
 * A Boolean value of an {@link IdeStorage}.
 */
public class BooleanProperty extends StorageProperty<Boolean> {

  public BooleanProperty(String key, Boolean defaultValue, IdeStorage storage) {
    super(key, defaultValue, storage);
  }

  @Override
  protected Boolean parse(String value) {
    return Boolean.valueOf(value);
  }
}
