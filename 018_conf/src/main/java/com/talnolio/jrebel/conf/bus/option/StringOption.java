/*
 * An option holding a String, which may be null.
 */
package com.talnolio.jrebel.conf.bus.option;

public interface StringOption extends Option {
  public String get();
  public void set(String value);
}
