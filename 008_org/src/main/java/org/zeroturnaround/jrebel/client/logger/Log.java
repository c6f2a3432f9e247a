/*
 * Wraps a named SLF4J logger behind SLF4J's LegacyAbstractLogger. Level checks are delegated to
 * the wrapped logger, and every normalized logging call is re-emitted through its fluent event
 * API. A Log built before init(Product) sets a product is marked as buffered. Its first logging
 * call after that asks RebelConfigurator to pop buffered messages, once for each such instance.
 * The enums map level names to Logback levels and products to their log names and level-setting
 * names.
 */
package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.spi.LoggingEventBuilder;

/**
 * Logger that delegates to the underlying SLF4J logger.
 */
public class Log extends LegacyAbstractLogger {
  private static final long serialVersionUID = 1L;
  private static String ideLogFileName;
  private static String ideBackupLogFilePrefix;
  static final String PROPERTY_LOG_LEVEL = "rebel.ide.log";
  static final String PROPERTY_LOG_FILE_PREFIX = "rebel.ide.log.file_prefix";

  private Logger logger;

  /**
   * Log levels
   */
  public enum LogLevel {
    OFF(0, Level.OFF),
    ERROR(2, Level.ERROR),
    WARN(3, Level.WARN),
    INFO(4, Level.INFO),
    DEBUG(5, Level.DEBUG),
    TRACE(6, Level.TRACE);

    public final int value;
    /**
     * Logback level that this enum constant stands for; getLogLevel maps back by constant name.
     */
    final Level logbackLevel;

    LogLevel(int levelValue, Level level) {
      this.value = levelValue;
      this.logbackLevel = level;
    }
  }

  public enum Product {
    /**
     * Each product carries the start of its log name and the name of the setting that controls its
     * log level.
     */
    STANDALONE("jrebel-config", "rebel.ide.standalone.log"),
    ECLIPSE("jrebel-eclipse", "rebel.ide.eclipse.log"),
    INTELLIJ("jrebel-intellij", "rebel.ide.intellij.log"),
    NETBEANS("jrebel-netbeans", "rebel.ide.netbeans.log"),
    JDEVELOPER("jrebel-jdeveloper", "rebel.ide.jdeveloper.log"),
    VSCODE("jrebel-vscode", "rebel.ide.vscode.log"),
    ;

    private final String logName;
    private final String logLevelProperty;

    Product(@NotNull String logName, @NotNull String logLevelProperty) {
      this.logName = logName;
      this.logLevelProperty = logLevelProperty;
    }

    @NotNull
    public String getLogNameStart() {
      return logName;
    }

    String getLogLevelProperty() {
      return logLevelProperty;
    }

  }

  /**
   * Null until init runs; Log instances created while it is null start out buffered.
   */
  private static volatile Product product = null;

  private boolean isUsingBufferedLogger = false;

  static Product getProduct() {
    return product;
  }

  public static synchronized void init(Product product) {
    // ThreadLog is started before the product is set, so loggers created after init are
    // unbuffered.
    ThreadLog.getInstance().start();
    Log.product = product;
  }

  public static Log getInstance(@NotNull String name) {
    return new Log(name);
  }

  public static Log getInstance(@NotNull Class<?> klass) {
    return getInstance(klass.getName());
  }

  protected Log(String name) {
    this(LoggerFactory.getLogger(name), product == null);
  }

  protected Log(Logger logger, boolean isUsingBufferedLogger) {
    this.logger = logger;
    this.isUsingBufferedLogger = isUsingBufferedLogger;
  }

  private synchronized void clearBufferIfPossible() {
    // The flag is cleared before popping, so each instance pops at most once. Being synchronized
    // also prevents two threads on one instance from both popping.
    if (isUsingBufferedLogger && product != null) {
      isUsingBufferedLogger = false;
      RebelConfigurator.popBufferedLogMessages();
    }
  }

  /**
   * Logs caught throwable if logging level is {@link LogLevel#DEBUG}.
   */
  public void debug(Throwable t) {
    if (isDebugEnabled()) {
      // With t's message "boom", this logs "Got exception: boom" and passes t on as the cause.
      debug("Got exception: {}", t.getMessage(), t);
    }
  }

  public void warn(Throwable t) {
    if (isWarnEnabled()) {
      warn("Got exception: {}", t.getMessage(), t);
    }
  }

  public void error(Throwable t) {
    if (isErrorEnabled()) {
      error("Got exception: {}", t.getMessage(), t);
    }
  }

  /** A stop watch that writes to this log how long the named work took. */
  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isWarnEnabled() {
    return logger.isWarnEnabled();
  }

  public boolean isErrorEnabled() {
    return logger.isErrorEnabled();
  }

  /**
   * @return the log level
   */
  public LogLevel getLogLevel() {
    // The Logback level name is mapped to the constant of the same name, so "INFO" gives INFO. A
    // name with no matching constant, such as ALL, falls back to DEBUG.
    Level level = RebelConfigurator.getLogLevel();
    try {
      return LogLevel.valueOf(level.toString());
    } catch (IllegalArgumentException e) {
      return LogLevel.DEBUG;
    }
  }

  static void setIdeLogFileName(String ideLogFileName) {
    Log.ideLogFileName = ideLogFileName;
  }

  public static String getIdeLogFileName() {
    return ideLogFileName;
  }

  static void setIdeBackupLogFilePrefix(String ideBackupLogFilePrefix) {
    Log.ideBackupLogFilePrefix = ideBackupLogFilePrefix;
  }

  public static String getIdeBackupLogFilePrefix() {
    return ideBackupLogFilePrefix;
  }

  protected String getFullyQualifiedCallerName() {
    return null;
  }

  protected void handleNormalizedLoggingCall(org.slf4j.event.Level level, Marker marker, String messagePattern, Object[] arguments,
                                             Throwable throwable) {
    // Runs before the current message is emitted, so pending buffered output is handled first.
    clearBufferIfPossible();

    LoggingEventBuilder loggingEventBuilder = logger.atLevel(level)
        .setCause(throwable);
    // A null argument array uses the single-string overload; otherwise the arguments fill the
    // pattern's placeholders.
    if (arguments == null) {
      loggingEventBuilder.log(messagePattern);
    } else {
      loggingEventBuilder.log(messagePattern, arguments);
    }
  }
}
