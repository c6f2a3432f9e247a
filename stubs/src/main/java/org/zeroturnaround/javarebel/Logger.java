/*
 * Stand-in for the JRebel agent's API: the agent's log. Messages take "{}" placeholders; a Throwable as the last
 * argument is printed with its stack trace.
 */
package org.zeroturnaround.javarebel;

public interface Logger {

  void log(String message);

  void trace(String message, Object... args);

  void debug(String message, Object... args);

  void info(String message, Object... args);

  void infoEcho(String message, Object... args);

  void warn(String message, Object... args);

  void errorEcho(String message, Object... args);

  void warnEcho(String message, Object... args);

  void error(String message, Object... args);

  void error(Throwable e);

  boolean isEnabled();

  boolean isTraceEnabled();

  boolean isInfoEnabled();

  /** A logger whose messages carry the given product prefix. */
  Logger productPrefix(String prefix);

  /** A started stop watch (some callers allow null). */
  StopWatch createStopWatch(String name);
}
