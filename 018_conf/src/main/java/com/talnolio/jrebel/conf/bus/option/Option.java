/*
 * Common contract for a named setting: checking for and resetting to the default, copying from
 * another option, loading and saving through Properties, and change listeners.
 */
package com.talnolio.jrebel.conf.bus.option;

import java.util.Properties;

public interface Option extends Cloneable {
  public String getName();
  
  public boolean isDefault();
  public void reset();
  
  public void read(Option option);
  public void read(Properties props);
  public void write(Properties props);

  public void addListener(OptionChangeListener listener);
  public void removeListener(OptionChangeListener listener);
}
