/*
 * Option holding an Integer that may be null, stored in properties as decimal text. Change events
 * fire only when the new value differs by equals.
 */
package com.talnolio.jrebel.conf.bus.option;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegerOptionImpl extends BaseOption implements IntegerOption {
  private static final Log log = LogFactory.getLog(IntegerOptionImpl.class);
  
  private final Integer defaultValue;
  private Integer value;
  
  public IntegerOptionImpl(String name) {
    this(name, null);
  }
  
  public IntegerOptionImpl(String name, Integer defaultValue) {
    this(name, defaultValue, defaultValue);
  }

  public IntegerOptionImpl(String name, Integer defaultValue, Integer value) {
    super(name);
    this.defaultValue = defaultValue;
    this.value = value;
  }

  protected synchronized Object clone() {
    return new IntegerOptionImpl(name, defaultValue, value);
  }
  
  /**
   * A null default counts as default only while the value is also null.
   */
  public synchronized boolean isDefault() {
    return defaultValue == null ? value == null : defaultValue.equals(value);
  }
  
  public synchronized void reset() {
    set(defaultValue);
  }
  
  public synchronized Integer get() {
    return value;
  }
  
  public synchronized void set(Integer value) {
    if (this.value == null ? value == null : this.value.equals(value)) return;
    this.value = value;
    valueChanged();
  }

  protected synchronized String format() {
    return value == null ? null : value.toString();
  }
  
  /**
   * Text that Integer.valueOf rejects, such as "12a" or "", is logged and the previous value
   * stays. When this is reached from read(Properties), an unparseable entry neither resets nor
   * changes the option.
   */
  protected void parse(String str) {
    try {
      set(str == null ? null : Integer.valueOf(str));
    } catch (NumberFormatException e) {
      log.error("Could not read '" + name + "' value '" + str + "': Integer value expected");
    }
  }
}
