package com.talnolio.jrebel.ide.common;

/**
 * A Integer value of an {@link IdeStorage}.
 */
public class IntegerProperty extends StorageProperty<Integer> {

  public IntegerProperty(String key, Integer defaultValue, IdeStorage storage) {
    super(key, defaultValue, storage);
  }

  @Override
  protected Integer parse(String value) {
    return Integer.valueOf(value);
  }
}
