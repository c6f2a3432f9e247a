/*
 * Stand-in for the JRebel agent's API: the agent's log. Messages take "{}" placeholders; a Throwable as the last
 * argument is printed with its stack trace.
 */
package org.zeroturnaround.javarebel;

public interface Logger {

  void log(String message);

  void trace(String message, Object... args);

  /** For injected (Javassist) code, which can't call varargs methods. */
  default void trace(String message, Object arg) {
    trace(message, new Object[] { arg });
  }

  void debug(String message, Object... args);

  void info(String message, Object... args);

  /** For injected (Javassist) code, which can't call varargs methods. */
  default void info(String message, Object arg1, Object arg2) {
    info(message, new Object[] { arg1, arg2 });
  }

  void infoEcho(String message, Object... args);

  void warn(String message, Object... args);

  void errorEcho(String message, Object... args);

  void warnEcho(String message, Object... args);

  void error(String message, Object... args);

  /** For injected (Javassist) code, which can't call varargs methods. */
  default void error(String message, Object arg) {
    error(message, new Object[] { arg });
  }

  void error(Throwable e);

  boolean isEnabled();

  boolean isTraceEnabled();

  boolean isInfoEnabled();

  /** A logger whose messages carry the given product prefix. */
  Logger productPrefix(String prefix);

  /** A started stop watch (some callers allow null). */
  StopWatch createStopWatch(String name);
}
