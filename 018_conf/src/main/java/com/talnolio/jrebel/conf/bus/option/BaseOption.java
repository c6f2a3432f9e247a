/*
 * Common base for named options: copying from another option, loading from and saving to
 * Properties under the option's name, and notifying change listeners. Subclasses supply the text
 * form through format and parse.
 */
package com.talnolio.jrebel.conf.bus.option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class BaseOption implements Option, OptionChangeListener {
  protected final String name;
  private final List listeners = new ArrayList();
  
  public BaseOption(String name) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * Copies through the text form, so the source must be a BaseOption. A source at its default
   * resets this option instead.
   */
  public void read(Option option) {
    if (option.isDefault()) reset();
    else parse(((BaseOption)option).format());
  }
  
  /**
   * Removes the key from props while reading, and a missing key resets the option to its default.
   * Unnamed options are skipped.
   */
  public void read(Properties props) {
    if (name == null) return;
    String value = (String)props.remove(name);
    if (value == null) reset();
    else parse(value);
  }
  
  /**
   * Default values are left out, which matches read, where a missing key resets.
   */
  public void write(Properties props) {
    if (name == null) return;
    if (!isDefault()) props.setProperty(name, format());
  }
  
  public synchronized void addListener(OptionChangeListener listener) {
    listeners.add(listener);
  }
  
  public synchronized void removeListener(OptionChangeListener listener) {
    listeners.remove(listener);
  }
  
  public synchronized void valueChanged() {
    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
      ((OptionChangeListener)it.next()).valueChanged();
    }
  }
  
  protected abstract String format();
  protected abstract void parse(String str);
}
