/*
 * Selectable log levels as items; the default pairs "true" with the text "default", and ALL_LEVELS
 * lists all three in order.
 */
package com.talnolio.jrebel.conf.bus.agent;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Available log levels.
 */
public interface LogLevel {
  
  public static final Item ECHO = new Item("echo", "echo");
  public static final Item LOG = new Item("true", "default");
  public static final Item TRACE = new Item("trace", "trace (slow)");
  
  public static final Item DEFAULT = LOG;
  
  public static final Item[] ALL_LEVELS = new Item[] {
    ECHO,
    LOG,
    TRACE,
  };

}
