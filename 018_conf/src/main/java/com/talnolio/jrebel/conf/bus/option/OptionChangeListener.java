/*
 * Callback run after an option's value has changed.
 */
package com.talnolio.jrebel.conf.bus.option;

public interface OptionChangeListener {
  public void valueChanged();
}
