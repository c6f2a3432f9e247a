package org.zeroturnaround.jrebel.client.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The JRebel agent's log level, as the rebel.log property gives it. */
public enum LogLevel {
  OFF("off"),
  ERROR("error"),
  WARN("warn"),
  INFO("info"),
  DEBUG("debug"),
  TRACE("trace");

  public final String propertyValue;

  LogLevel(String propertyValue) {
    this.propertyValue = propertyValue;
  }

  /** rebel.log=true is the old way of asking for the debug log; an unknown value is {@link #INFO}. */
  public static LogLevel fromPropertyValue(String value) {
    if (value == null) {
      return INFO;
    }
    String v = value.trim().toLowerCase(Locale.ENGLISH);
    if ("true".equals(v)) {
      return DEBUG;
    }
    if ("false".equals(v)) {
      return OFF;
    }
    for (LogLevel level : values()) {
      if (level.propertyValue.equals(v)) {
        return level;
      }
    }
    return INFO;
  }

  /** The levels in the order a user picks from. */
  public static List<LogLevel> getPreferredOrder() {
    return Arrays.asList(INFO, DEBUG, TRACE, WARN, ERROR, OFF);
  }
}
