package com.talnolio.jrebel.ide.common;

/**
 * A Long value of an {@link IdeStorage}.
 */
public class LongProperty extends StorageProperty<Long> {

  public LongProperty(String key, Long defaultValue, IdeStorage storage) {
    super(key, defaultValue, storage);
  }

  @Override
  protected Long parse(String value) {
    return Long.valueOf(value);
  }
}
