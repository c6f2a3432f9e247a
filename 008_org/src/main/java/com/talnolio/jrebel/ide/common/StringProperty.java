package com.talnolio.jrebel.ide.common;

/**
 * A String value of an {@link IdeStorage}.
 */
public class StringProperty extends StorageProperty<String> {

  public StringProperty(String key, String defaultValue, IdeStorage storage) {
    super(key, defaultValue, storage);
  }

  @Override
  protected String parse(String value) {
    return value;
  }
}
