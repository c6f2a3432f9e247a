/*
 * Wraps logback behind the SLF4J Logger API for an IDE plugin, using a private LoggerContext that
 * only this class configures. Until init or standaloneInit runs, getInstance returns Log objects
 * backed by a buffering context that keeps every event in memory. After initialization, the first
 * enabled call on such an object replays the whole buffer to the real root appenders and switches
 * that object to the real logger. Enablement is decided by one static LogLevel shared by all
 * instances. setLogLevel keeps that value and the logback root level in step.
 */
package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Markers are ignored. Each instance holds one delegate SLF4J logger, which clearBufferIfPossible
 * may swap from the buffering context to the real one.
 */
public class Log extends MarkerIgnoringBase {
  private static final long serialVersionUID = 1L;
  
  /**
   * A level is enabled when the current value is greater than or equal to the requested one. With
   * INFO (4), ERROR (2), WARN (3) and INFO pass, but DEBUG (5) does not. OFF (0) is below every
   * requested level, so it disables all output.
   */
  public static enum LogLevel {

    OFF(0, Level.OFF),
    ERROR(2, Level.ERROR),
    WARN(3, Level.WARN),
    INFO(4, Level.INFO),
    DEBUG(5, Level.DEBUG),
    TRACE(6, Level.TRACE);

    public final int value;
    private final Level logbackLevel;

    private LogLevel(int value, Level logbackLevel) {
      this.value = value;
      this.logbackLevel = logbackLevel;
    }
  }

  /**
   * logName is the default log file prefix, and logLevelProperty is the fallback property that
   * readLogLevelFromProperties consults.
   */
  public enum Product {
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

    public @NotNull String getLogNameStart() {
      return logName;
    }
    
    String getLogLevelProperty() {
      return logLevelProperty;
    }
  }

  /**
   * Set only by configureRollingAppender. It is "" when file setup failed, and it stays null if
   * file logging is off or standaloneInit was used.
   */
  private static String ideLogFileName;
  /**
   * Created directly instead of being obtained from the SLF4J factory, so its loggers and
   * appenders are configured only by this class.
   */
  private static final LoggerContext loggerContext = new LoggerContext();
  private final static String PROPERTY_LOG_LEVEL = "rebel.ide.log";
  private final static String PROPERTY_LOG_FILE_PREFIX = "rebel.ide.log.file_prefix";
  
  //Default log level
  private static LogLevel logLevel = LogLevel.INFO;
  private Logger logger;
  /**
   * Decides whether getInstance hands out buffered or real loggers. It is set once and never
   * reset.
   */
  private static boolean initialized = false;

  
  /**
   * Synchronized and runs once. initialized is set only after readLogLevelFromProperties, so the
   * messages logged there go into the buffer and are replayed on the first enabled call after
   * init.
   */
  public static synchronized void init(Product product) {
    if (initialized) return;
    loggerContext.setName("jr-ide");
    
    ch.qos.logback.classic.Logger root = loggerContext.getLogger("root");
    // Starting value only. readLogLevelFromProperties finishes with setLogLevel, which overwrites
    // it.
    root.setLevel(Level.INFO);

    // Clears any root appenders so that configuring again cannot attach duplicates.
    Iterator<Appender<ILoggingEvent>> iterator = root.iteratorForAppenders();
    while (iterator.hasNext()) {
      iterator.remove();
    }
    // File output is on unless the property says false. Console output is off unless the property
    // says true.
    if (RebelConf.getBooleanOrDefault("rebel.ide.log.file", true)) {
      configureRollingAppender(product, root);
    }
    if (RebelConf.getBooleanOrDefault("rebel.ide.log.sysout", false)) {
      configureSysoutAppender(root);
    }
    readLogLevelFromProperties(product);
    initialized = true;
    ThreadLog.getInstance().start();
  }

  /**
   * The prefix comes from rebel.ide.log.file_prefix, or else from the product. For ECLIPSE without
   * that property the result is ~/jrebel-eclipse.log, with backups jrebel-eclipse.1.log to
   * jrebel-eclipse.3.log.
   */
  private static void configureRollingAppender(Product product, ch.qos.logback.classic.Logger root) {
    try {
      PatternLayoutEncoder encoder = createEncoder(loggerContext);
      String logFilePrefixFromArgs = RebelConf.getProperty(PROPERTY_LOG_FILE_PREFIX);
      String logFilePrefix = (logFilePrefixFromArgs == null) ? product.logName : logFilePrefixFromArgs;
      ideLogFileName = logFilePrefix + ".log";
      String logFilePath = new File(JRebelConfiguration.getUserHomeDir(), ideLogFileName).getAbsolutePath();
      String backupLogFilePath = new File(JRebelConfiguration.getUserHomeDir(), logFilePrefix + ".%i.log").getAbsolutePath();

      // create and set active file appender
      RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
      rollingFileAppender.setContext(loggerContext);
      rollingFileAppender.setFile(logFilePath);
      rollingFileAppender.setEncoder(encoder);
      // Drops events from the HTTP client wire and header loggers. NEUTRAL lets every other event
      // continue to the appender.
      rollingFileAppender.addFilter(new Filter<ILoggingEvent>() {

        @Override
        public FilterReply decide(ILoggingEvent event) {
          String loggerName = event.getLoggerName();
          if (loggerName.startsWith("org.zeroturnaround.bundled.org.apache.http.wire") || loggerName.startsWith("org.zeroturnaround.bundled.org.apache.http.headers")
              || loggerName.startsWith("org.apache.hc.client5.http.wire")) {
            return FilterReply.DENY;
          }
          return FilterReply.NEUTRAL;
        }
      });
      SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
      // 20 * 1024 * 1024 = 20,971,520 bytes. A roll happens once the active file passes this size.
      sizeBasedTriggeringPolicy.setMaxFileSize(new FileSize(20 * 1024 * 1024));
      sizeBasedTriggeringPolicy.start();
      rollingFileAppender.setTriggeringPolicy(sizeBasedTriggeringPolicy);

      // The window 1..3 keeps at most three backups next to the active file. On each roll, index 3
      // is discarded and the others shift up by one.
      FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
      rollingPolicy.setMinIndex(1);
      rollingPolicy.setMaxIndex(3);
      rollingPolicy.setFileNamePattern(backupLogFilePath);
      rollingPolicy.setContext(loggerContext);
      rollingFileAppender.setRollingPolicy(rollingPolicy);
      // The policy learns the active file through its parent. It is started before the appender
      // itself starts.
      rollingPolicy.setParent(rollingFileAppender);
      rollingPolicy.start();
      rollingFileAppender.start();
      root.addAppender(rollingFileAppender);

    } catch (Throwable t) {
      NOPAppender<ILoggingEvent> nopAppender = new NOPAppender<>();
      nopAppender.start();
      root.addAppender(nopAppender);
      ideLogFileName = "";
    }
  }

  /**
   * Uses its own shorter pattern. Failures are swallowed, so the file appender, if any, stays the
   * only output.
   */
  private static void configureSysoutAppender(ch.qos.logback.classic.Logger root) {
    try {
      PatternLayoutEncoder devConsolePattern = new PatternLayoutEncoder();
      devConsolePattern.setPattern("%date %level [%.-40t] %logger{10} --- %msg%n");
      devConsolePattern.setContext(loggerContext);
      devConsolePattern.start();

      ConsoleAppender<ILoggingEvent> devConsole = new ConsoleAppender<ILoggingEvent>();
      devConsole.setContext(loggerContext);
      devConsole.setEncoder(devConsolePattern);
      devConsole.start();
      root.addAppender(devConsole);

    } catch (Throwable t) {
      // ignore
    }
  }


  /**
   * The pattern gives a millisecond timestamp, the level padded to 5 characters, the thread name
   * cut to 40 characters and the logger name abbreviated to about 35. The encoder must be started
   * before an appender uses it.
   */
  protected static PatternLayoutEncoder createEncoder(LoggerContext loggerContext) {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%.-40t] %logger{35} - %msg%n");
    encoder.setContext(loggerContext);
    encoder.start();
    return encoder;
  }

  /**
   * The general property wins over the product-specific one. For example, "debug" becomes DEBUG,
   * "true" becomes INFO and "false" becomes OFF. An unknown word such as "verbose" logs an error
   * and leaves the previous level, INFO by default. setLogLevel is applied in every case.
   */
  private static void readLogLevelFromProperties(Product product) {
    String logLevelFromProperties = RebelConf.getProperty(PROPERTY_LOG_LEVEL);
    if (logLevelFromProperties == null) {
      logLevelFromProperties = RebelConf.getProperty(product.getLogLevelProperty());
    }
    if (logLevelFromProperties != null) {
      String level = replaceCoreLevels(logLevelFromProperties);
      try {
        logLevel = LogLevel.valueOf(level.toUpperCase());
      } catch (IllegalArgumentException e) {
        Log.getInstance(Log.class).error("Invalid logLevel {}", logLevelFromProperties);
      }
    }
    setLogLevel(logLevel);
    Log.getInstance(Log.class).info("Using log level {}", logLevel);
  }

  /**
   * Lets boolean-style property values act as on (INFO) or off (OFF) switches.
   */
  private static String replaceCoreLevels(String level) {
    if (level.equalsIgnoreCase("false")) {
      return LogLevel.OFF.name();
    }

    if (level.equalsIgnoreCase("true")) {
      return LogLevel.INFO.name();
    }
    return level;
  }

  /**
   * Shared zero-length argument array, so no-argument calls allocate nothing.
   */
  private static final Object[] EMPTY = new Object[0];

  /**
   * Returns a new Log on each call. Before initialization it is flagged as buffered, so its first
   * enabled call after init triggers the flush.
   */
  public static Log getInstance(@NotNull String name) {
    if (!initialized) return new Log(BufferingLogger.getLogger(name), true);
    return new Log(name);
  }

  public static Log getInstance(@NotNull Class<?> klass) {
    if (!initialized) return new Log(BufferingLogger.getLogger(klass), true);
    return new Log(klass);
  }
  
  private Log(String name) {
    this.logger = loggerContext.getLogger(name);
  }

  Log(Class<?> klass) {
    this(klass.getName());
  }
  private boolean isUsingBufferedLogger = false;
  /**
   * The flag tells clearBufferIfPossible whether this instance still needs switching to the real
   * context.
   */
  protected Log(Logger logger, boolean usingBufferedLogger) {
    this.isUsingBufferedLogger = usingBufferedLogger;
    this.logger = logger;
  }
  
  @Override
  public void trace(String msg) {
    // Single-message and one- or two-argument overloads route to the varargs form, so the level
    // check and buffer flush live in one place.
    trace(msg, EMPTY);
  }

  @Override
  public void trace(String format, Object arg) {
      trace(format, new Object[]{arg});
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
      trace(format, new Object[]{arg1, arg2});
  }

  /**
   * First checks the static level, then flushes any buffered events so that older messages appear
   * before this one, and then delegates.
   */
  @Override
  public void trace(String msg, Object... args) {
    if (isTraceEnabled()) {
      clearBufferIfPossible();
      logger.trace(msg, args);
    }
  }

  @Override
  public void trace(String msg, Throwable t) {
    if (isTraceEnabled()) {
      clearBufferIfPossible();
      logger.trace(msg, t);
    }
  }

  /**
   * The text becomes "Got exception: " plus the throwable's message, for example "Got exception:
   * null" when the message is null.
   */
  public void debug(Throwable t) {
    debug(getMessage(t), t);
  }

  @Override
  public void debug(String msg) {
    debug(msg, EMPTY);
  }

  @Override
  public void debug(String format, Object arg) {
      debug(format, new Object[]{arg});

  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
      debug(format, new Object[]{arg1, arg2});
  }

  @Override
  public void debug(String msg, Throwable t) {
    if (isDebugEnabled()) {
      clearBufferIfPossible();
      logger.debug(msg, t);
    }
  }

  @Override
  public void debug(String msg, Object... args) {
    if (isDebugEnabled()) {
      clearBufferIfPossible();
      logger.debug(msg, args);
    }
  }

  @Override
  public void info(String msg) {
    info(msg, EMPTY);
  }

  @Override
  public void info(String format, Object arg) {
      info(format, new Object[]{arg});
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
      info(format, new Object[]{arg1, arg2});
  }

  @Override
  public void info(String msg, Throwable t) {
    if (isInfoEnabled()) {
      clearBufferIfPossible();
      logger.info(msg, t);
    }
  }

  @Override
  public void info(String msg, Object... args) {
    if (isInfoEnabled()) {
      clearBufferIfPossible();
      logger.info(msg, args);
    }
  }

  @Override
  public void warn(String msg) {
    warn(msg, EMPTY);
  }

  @Override
  public void warn(String format, Object arg) {
      warn(format, new Object[]{arg});
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
      warn(format, new Object[]{arg1, arg2});
  }

  @Override
  public void warn(String msg, Object... args) {
    if (isWarnEnabled()) {
      clearBufferIfPossible();
      logger.warn(msg, args);
    }
  }

  public void warn(Throwable t) {
    warn(getMessage(t), t);
  }

  @Override
  public void warn(String msg, Throwable t) {
    if (isWarnEnabled()) {
      clearBufferIfPossible();
      logger.warn(msg, t);
    }
  }

  @Override
  public void error(String msg) {
    error(msg, EMPTY);
  }

  @Override
  public void error(String format, Object arg) {
      error(format, new Object[]{arg});
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
      error(format, new Object[]{arg1, arg2});
  }

  @Override
  public void error(String msg, Object... args) {
    if (isErrorEnabled()) {
      clearBufferIfPossible();
      logger.error(msg, args);
    }
  }

  @Override
  public void error(String msg, Throwable t) {
    if (isErrorEnabled()) {
      clearBufferIfPossible();
      logger.error(msg, t);
    }
  }

  public void error(Throwable t) {
    error(getMessage(t), t);
  }

  /**
   * These checks read the shared static level, not the delegate's own level. A buffered logger,
   * whose context accepts ALL, is therefore filtered the same way as a real one.
   */
  @Override
  public boolean isErrorEnabled() {
    return canLog(LogLevel.ERROR);
  }

  @Override
  public boolean isWarnEnabled() {
    return canLog(LogLevel.WARN);
  }

  @Override
  public boolean isTraceEnabled() {
    return canLog(LogLevel.TRACE);
  }

  @Override
  public boolean isDebugEnabled() {
    return canLog(LogLevel.DEBUG);
  }

  @Override
  public boolean isInfoEnabled() {
    return canLog(LogLevel.INFO);
  }

  protected static String getMessage(Throwable t) {
    return "Got exception: " + t.getMessage();
  }

  /**
   * The notice goes straight to the delegate and skips canLog. After init, logback's root level
   * still applies, so the notice is dropped when the new level is WARN, ERROR or OFF. Before init
   * it is buffered and replayed whatever the level.
   */
  public static synchronized void setLogLevel(LogLevel level) {
    logLevel = level;
    loggerContext.getLogger("root").setLevel(level.logbackLevel);
    Log.getInstance(Log.class).logger.info("Log level is now {}", level);
  }

  /**
   * Instance accessor for the static level, so every instance returns the same value.
   */
  public LogLevel getLogLevel() {
    return logLevel;
  }

  /**
   * For example, with logLevel DEBUG (5), a TRACE request (6) fails and a WARN request (3) passes.
   */
  private boolean canLog(LogLevel level) {
    return getLogLevel().value >= level.value;
  }

  /**
   * Returns this object, so callers get the level checks and buffer flushing rather than the raw
   * delegate.
   */
  public Logger getSlf4jLogger() {
    return this;
  }
  
  /**
   * The buffer is shared, so any instance that flushes drains events from every buffered Log.
   * Replay goes through root.callAppenders directly, which bypasses logger levels, so every
   * buffered event is written. If called before initialization, the instance stays buffered.
   */
  private synchronized void clearBufferIfPossible() {
    if (!isUsingBufferedLogger || !initialized) return;
    List<ILoggingEvent> loggingEvents = BufferingLogger.popBufferedLogMessages();
    if (!loggingEvents.isEmpty()) {
      for (ILoggingEvent loggingEvent : loggingEvents) {
        loggerContext.getLogger("root").callAppenders(loggingEvent);
      }
    }
    // Same name in the real context, so later messages keep their category.
    logger = loggerContext.getLogger(logger.getName());
    isUsingBufferedLogger = false;
  }
  
  /**
   * A separate context whose only appender collects events into a static list. The static block
   * builds it on first use.
   */
  private static class BufferingLogger {
    private final static List<ILoggingEvent> bufferedLogMessages = new ArrayList<>();
    private final static LoggerContext context = new LoggerContext();
    static {
      initContext();
    }

    private static void initContext() {
      //init buffering context
      AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
        @Override
        protected synchronized void append(ILoggingEvent loggingEvent) {
          bufferedLogMessages.add(loggingEvent);
        }
      };
      
      ch.qos.logback.classic.Logger root = context.getLogger("root");
      // ALL keeps every event that gets past the Log's own canLog check, so nothing is lost before
      // the real level is known.
      root.setLevel(Level.ALL);

      appender.setContext(context);
      appender.start();
      root.addAppender(appender);
      context.start();
    }

    private static Logger getLogger(@NotNull String name) {
      return context.getLogger(name);
    }
    
    private static Logger getLogger(@NotNull Class<?> klass) {
      return context.getLogger(klass.getName());
    }

    /**
     * Returns a copy and clears the list, so each event is replayed at most once.
     */
    private static synchronized List<ILoggingEvent> popBufferedLogMessages() {
      List<ILoggingEvent> result = new ArrayList<>(bufferedLogMessages);
      bufferedLogMessages.clear();
      return result;
    }
  }

  /**
   * Writes to the given file with a plain FileAppender that never rolls. It neither removes
   * existing appenders nor reads level properties. initialized is set before setLogLevel, so that
   * notice goes to the real context, which at that point has no appender yet.
   */
  public static void standaloneInit(File logFile, LogLevel level) {
    if (initialized) return;
    initialized = true;
    ch.qos.logback.classic.Logger root = loggerContext.getLogger("root");
    setLogLevel(level);

    if (RebelConf.getBooleanOrDefault("rebel.ide.log.sysout", false)) {
      configureSysoutAppender(root);
    }
    try {
      PatternLayoutEncoder encoder = createEncoder(loggerContext);
      FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
      fileAppender.setContext(loggerContext);
      fileAppender.setFile(logFile.getAbsolutePath());
      fileAppender.setEncoder(encoder);
      fileAppender.start();
      root.addAppender(fileAppender);
    } catch (Throwable t) {
      NOPAppender<ILoggingEvent> nopAppender = new NOPAppender<>();
      nopAppender.start();
      root.addAppender(nopAppender);
    }
  }

  /**
   * Leaves logger null, so an instance built this way has no delegate.
   */
  Log() {}

  /**
   * Substitutes {} placeholders in order. For example, "a {} b" with [1] gives "a 1 b".
   */
  protected String replaceArgs(String msg, Object[] args) {
    return MessageFormatter.arrayFormat(msg, args).getMessage();
  }

  /**
   * Returns the file name without its directory: null when no rolling file was configured, and ""
   * when its setup failed.
   */
  public String getIdeLogFileName() {
    return ideLogFileName;
  }
}
