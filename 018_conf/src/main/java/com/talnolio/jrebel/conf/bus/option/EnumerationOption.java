/*
 * An option whose value is one Item from a fixed list.
 */
package com.talnolio.jrebel.conf.bus.option;

import com.talnolio.jrebel.conf.bus.Item;

public interface EnumerationOption extends Option {
  public Item[] values();
  public Item get();
  public void set(Item value);
}
