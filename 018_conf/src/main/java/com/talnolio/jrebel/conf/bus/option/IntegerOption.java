/*
 * An option holding an Integer, which may be null.
 */
package com.talnolio.jrebel.conf.bus.option;

public interface IntegerOption extends Option {
  public Integer get();
  public void set(Integer value);
}
