package com.talnolio.jrebel.conf.gui;

/**
 * Some component with a help section.
 * 
 */
public interface Helper {

  /**
   * Go to the help section of this component.
   */
  public void help();
}
