/*
 * Three fixed plugin categories, each with an id and a display label. ALL fixes their display
 * order and the set of ids that can be parsed.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Categories for grouping JavaRebel plugins.
 *
 */
public interface PluginCategory {
  public static final Item SERVER = new Item("server", "Server Plugins");
  public static final Item FRAMEWORK = new Item("framework", "Framework Plugins");
  public static final Item MISC = new Item("misc", "Miscellaneous Plugins");
  
  public static final Item DEFAULT = MISC;
  
  public static final Item[] ALL = new Item[] {
    SERVER, FRAMEWORK, MISC
  };
}
