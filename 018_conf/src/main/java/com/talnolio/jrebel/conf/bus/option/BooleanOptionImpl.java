/*
 * Boolean option that fires change events only when set actually changes the value. Unnamed
 * instances are skipped by property reading and writing.
 */
package com.talnolio.jrebel.conf.bus.option;

public class BooleanOptionImpl extends BaseOption implements BooleanOption {
  protected final boolean defaultValue;
  protected boolean value;
  
  public BooleanOptionImpl(boolean defaultValue) {
    this(null, defaultValue);
  }
  
  public BooleanOptionImpl(String name, boolean defaultValue) {
    this(name, defaultValue, defaultValue);
  }

  private BooleanOptionImpl(String name, boolean defaultValue, boolean value) {
    super(name);
    this.defaultValue = defaultValue;
    this.value = value;
  }

  protected synchronized Object clone() {
    return new BooleanOptionImpl(name, defaultValue, value);
  }
  
  public synchronized boolean isDefault() {
    return defaultValue == value;
  }
  
  public synchronized void reset() {
    set(defaultValue);
  }
  
  public synchronized boolean get() {
    return value;
  }
  
  public synchronized void set(boolean value) {
    // Returns before notifying when the value is unchanged, so calling reset on an option already
    // at its default fires nothing.
    if (this.value == value) return;
    this.value = value;
    valueChanged();
  }
  
  protected String format() {
    return Boolean.toString(get());
  }
  
  /**
   * Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" becomes false.
   */
  protected void parse(String str) {
    set(Boolean.valueOf(str).booleanValue());
  }
}
