/*
 * A Log that also echoes messages to an IDE console. Each call first goes to the parent Log with
 * "[OUT] " and the current thread's prefix put in front of the pattern. Then, if a console has
 * been set through setConsole, the message is formatted and sent on by level. TRACE is never
 * shown; DEBUG is shown only when canLogDebug() is true; INFO is always shown; WARN and ERROR
 * carry the throwable only when canLogDebug() is true.
 */
package org.zeroturnaround.jrebel.client.logger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger that also writes log messages to the console through the available
 * {@link IdeConsoleLogger} implementation.
 *
 */
public class ConsoleLog extends Log {
  private static final long serialVersionUID = 1L;

  private static final String LOG_AREA = "[OUT] ";

  /**
   * Per-thread prefix that starts empty, so each thread adds nothing until it calls setLogPrefix.
   */
  private static final ThreadLocal<String> LOG_PREFIX = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return "";
    }
  };

  /**
   * Shared by all ConsoleLog instances; while null, messages go only to the parent log.
   */
  private static IdeConsoleLogger consoleLogger;

  public ConsoleLog(Class<?> klass) {
    super(klass.getName());
  }

  public static ConsoleLog getInstance(@NotNull Class<?> klass) {
    return new ConsoleLog(klass);
  }

  /**
   * @deprecated Use class-based constructor instead.
   */
  @Deprecated
  public static ConsoleLog getInstance(@NotNull String klass) {
    // Always throws, so callers must use the Class overload.
    throw new IllegalAccessError("Use class-based constructor instead");
  }

  public static void open() {
    if (consoleLogger != null) {
      consoleLogger.openConsole();
    }
  }

  public static synchronized void setConsole(IdeConsoleLogger loggerImpl) {
    consoleLogger = loggerImpl;
  }

  public static void setLogPrefix(String prefix) {
    LOG_PREFIX.set(prefix);
  }

  private static String getLogPrefix() {
    return LOG_PREFIX.get();
  }

  @Override
  protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments, Throwable throwable) {
    // Only the parent log gets "[OUT] " and the prefix; the console text below is built from the
    // raw pattern.
    super.handleNormalizedLoggingCall(level, marker, LOG_AREA + getLogPrefix() + messagePattern, arguments, throwable);
    if (consoleLogger == null) {
      return;
    }
    if (level == Level.TRACE) {
      return;
    }
    // Fills the {} placeholders, so "waiting for {} sec" with argument 10 becomes "waiting for 10
    // sec".
    String msg = MessageFormatter.arrayFormat(messagePattern, arguments, throwable).getMessage();
    // A DEBUG call while canLogDebug() is false matches no branch and is dropped from the console.
    if (level == Level.DEBUG && consoleLogger.canLogDebug()) {
      String throwableMsg = throwable != null ? throwable.getMessage() : null;
      // The throwable message is appended only if it is not already in the text. For example,
      // Log.debug(Throwable) produces "Got exception: boom", which already contains "boom", so
      // nothing is added.
      if (throwableMsg != null && !msg.contains(throwableMsg)) {
        msg = msg + ":" + throwable.getMessage();
      }
      consoleLogger.debug(msg);
    } else if (level == Level.INFO) {
      consoleLogger.info(msg);
    } else if (level == Level.WARN) {
      if (throwable != null && consoleLogger.canLogDebug()) {
        consoleLogger.warn(msg, throwable);
      } else {
        consoleLogger.warn(msg);
      }
    } else if (level == Level.ERROR) {
      if (throwable != null && consoleLogger.canLogDebug()) {
        consoleLogger.error(msg, throwable);
      } else {
        consoleLogger.error(msg);
      }
    }
  }

  public interface IdeConsoleLogger {
    void error(String msg, Throwable t);

    void error(String msg);

    void warn(String msg, Throwable t);

    void warn(String msg);

    void info(String msg);

    void debug(String msg);

    boolean canLogDebug();

    void openConsole();
  }
}
