/*
 * Option holding one Item from a fixed array, stored in properties by the item's id. Equality uses
 * equals, and null is allowed both as a value and as the default. An id that matches no item is
 * logged and leaves the current value unchanged.
 */
package com.talnolio.jrebel.conf.bus.option;

import com.talnolio.jrebel.conf.bus.Item;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnumerationOptionImpl extends BaseOption implements EnumerationOption {
  private static final Log log = LogFactory.getLog(EnumerationOptionImpl.class);
  
  private final Item[] allValues;
  private final Item defaultValue;
  private Item value;
  
  public EnumerationOptionImpl(String name, Item[] allValues, Item defaultValue) {
    this(name, allValues, defaultValue, defaultValue);
  }
  
  public EnumerationOptionImpl(String name, Item[] allValues, Item defaultValue, Item value) {
    super(name);
    this.allValues = allValues;
    this.defaultValue = defaultValue;
    this.value = value;
  }

  protected synchronized Object clone() {
    return new EnumerationOptionImpl(name, allValues, defaultValue, value);
  }
  
  /**
   * Returns a fresh array on each call, so callers can reorder it without touching allValues. The
   * items themselves are shared.
   */
  public Item[] values() {
    return (Item[])Arrays.asList(allValues).toArray(new Item[allValues.length]);
  }
  
  public synchronized boolean isDefault() {
    return defaultValue == null ? value == null : defaultValue.equals(value);
  }
  
  public synchronized void reset() {
    set(defaultValue);
  }
  
  public synchronized Item get() {
    return value;
  }
  
  public synchronized void set(Item value) {
    if (this.value == null ? value == null : this.value.equals(value)) return;
    this.value = value;
    valueChanged();
  }

  protected synchronized String format() {
    return value == null ? null : value.getId();
  }
  
  /**
   * A null string clears the value. Otherwise ids are matched ignoring case, and the first match
   * in array order wins, so "ABC" selects an item whose id is "abc".
   */
  protected synchronized void parse(String str) {
    if (str == null) {
      set(null);
      return;
    }
    
    for (int i = 0; i < allValues.length; i++) {
      Item item = allValues[i];
      if (str.equalsIgnoreCase(item.getId())) {
        set(item);
        return;
      }
    }
    
    // With no match, logs the known ids joined by ", " with no trailing separator, for example [a,
    // b, c], and keeps the old value.
    StringBuffer sb = new StringBuffer();
    sb.append("Could not read '").append(name);
    sb.append("' value '").append(str);
    sb.append("': Known values are [");
    for (int i = 0; i < allValues.length; i++) {
      Item item = allValues[i];
      sb.append(item.getId());
      if (i < allValues.length - 1) sb.append(", ");
    }
    sb.append("]");
    log.error(sb.toString());
  }
}
