/*
 * Three choices for resource bundle reloading, stored as "false", "default" or "true" and listed
 * in ALL in that order.
 */
package com.talnolio.jrebel.conf.bus.agent;

import com.talnolio.jrebel.conf.bus.Item;

public interface ResourceBundleReload {

  public static final Item FALSE = new Item("false", "always disable");
  public static final Item DEFAULT = new Item("default", "enable if JVM supported");
  public static final Item TRUE = new Item("true", "always enable");

  public static final Item[] ALL = new Item[] {FALSE, DEFAULT, TRUE};

}
