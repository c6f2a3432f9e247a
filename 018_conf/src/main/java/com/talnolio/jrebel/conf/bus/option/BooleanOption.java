/*
 * A boolean-valued option, read with get and changed with set.
 */
package com.talnolio.jrebel.conf.bus.option;

public interface BooleanOption extends Option {
  public boolean get();
  public void set(boolean value);
}
