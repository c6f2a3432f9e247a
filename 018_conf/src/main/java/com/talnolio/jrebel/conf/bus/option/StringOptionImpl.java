/*
 * Option holding a String, stored as-is in properties, with format and parse passing the text
 * straight through. Unlike setPath in FileOptionImpl, nothing here maps an empty string to null,
 * so "" is a real value.
 */
package com.talnolio.jrebel.conf.bus.option;

public class StringOptionImpl extends BaseOption implements StringOption {
  private final String defaultValue;
  private String value;
  
  public StringOptionImpl(String name) {
    this(name, null);
  }
  
  public StringOptionImpl(String name, String defaultValue) {
    this(name, defaultValue, defaultValue);
  }

  public StringOptionImpl(String name, String defaultValue, String value) {
    super(name);
    this.defaultValue = defaultValue;
    this.value = value;
  }

  protected synchronized Object clone() {
    return new StringOptionImpl(name, defaultValue, value);
  }
  
  /**
   * With a null default, only a null value counts as default, and only then is the option left out
   * of written properties.
   */
  public synchronized boolean isDefault() {
    return defaultValue == null ? value == null : defaultValue.equals(value);
  }
  
  public synchronized void reset() {
    set(defaultValue);
  }
  
  public synchronized String get() {
    return value;
  }
  
  /**
   * Compares with equals and allows null, so setting an equal string fires no event.
   */
  public synchronized void set(String value) {
    if (this.value == null ? value == null : this.value.equals(value)) return;
    this.value = value;
    valueChanged();
  }

  protected String format() {
    return get();
  }
  
  protected void parse(String str) {
    set(str);
  }
}
