/*
 * Holds Logback events in memory until Log reports a product, then swaps in the real appenders and
 * replays what was held. configure remembers the first LoggerContext and puts a buffering appender
 * on its root logger. The first event appended after a product is known triggers init, which adds
 * a rolling file appender and optionally a console appender, and sets the root level from
 * properties. popBufferedLogMessages then feeds the queued events to the remembered context's root
 * logger. The buffer and defaultContext are static and shared, so getLogLevel, setLogLevel and
 * popBufferedLogMessages need configure to have run first.
 */
package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class RebelConfigurator extends ContextAwareBase implements Configurator {

  /**
   * Events queued while the product is unknown; the list is also locked explicitly so that adding,
   * checking and draining happen as one step.
   */
  private static final List<ILoggingEvent> bufferedLogMessages = Collections.synchronizedList(new ArrayList<ILoggingEvent>());
  private static final String BUFFERED_APPENDER = "BUFFERED_APPENDER";
  /**
   * Set by the first configure call only; volatile so threads logging later see it without
   * locking.
   */
  private static volatile LoggerContext defaultContext = null;


  @Override
  public ExecutionStatus configure(LoggerContext loggerContext) {
    if (defaultContext == null) {
      defaultContext = loggerContext;
    }
    configureBufferedContext(loggerContext);
    // Stops Logback from running any later configurators after this one.
    return ExecutionStatus.DO_NOT_INVOKE_NEXT_IF_ANY;
  }

  private static void configureBufferedContext(final LoggerContext firstContext) {
    // add a global appender to buffer messages until the product is known
    final Logger logger = firstContext.getLogger("root");
    // ALL so nothing is dropped before the real level is known; readLogLevelFromProperties lowers
    // it later.
    logger.setLevel(Level.ALL);
    AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
      @Override
      protected void append(ILoggingEvent event) {
        synchronized (bufferedLogMessages) {
          bufferedLogMessages.add(event);
          // The buffering appender is still attached only until init runs, since init detaches it,
          // so this branch switches over at most once.
          if (Log.getProduct() != null && logger.getAppender(BUFFERED_APPENDER) != null) {
            init(Log.getProduct(), firstContext);
            // The replay includes the current event, which was queued just above.
            popBufferedLogMessages();
          }
        }
      }
    };
    appender.setName(BUFFERED_APPENDER);
    appender.setContext(firstContext);
    appender.start();
    // Clears whatever appenders were already attached so the buffer is the only receiver.
    logger.detachAndStopAllAppenders();
    logger.addAppender(appender);
  }

  private static synchronized void init(Log.Product product, LoggerContext loggerContext) {
    Logger rootLogger = loggerContext.getLogger("root");
    // Also removes the buffering appender, so from here on events go straight to the appenders
    // added below.
    rootLogger.detachAndStopAllAppenders();
    if (RebelConf.getBooleanOrDefault("rebel.ide.log.file", true)) {
      configureRollingAppender(product, loggerContext, rootLogger);
    }
    if (RebelConf.getBooleanOrDefault("rebel.ide.log.sysout", false)) {
      configureSysoutAppender(loggerContext, rootLogger);
    }
    readLogLevelFromProperties(product, loggerContext, rootLogger);
  }

  private static void configureRollingAppender(Log.Product product, LoggerContext loggerContext, Logger rootLogger) {
    try {
      PatternLayoutEncoder encoder = createEncoder(loggerContext);
      String logFilePrefixFromArgs = RebelConf.getProperty("rebel.ide.log.file_prefix");
      // Example: a prefix of "ide" gives ide.log and backups ide.1.log to ide.3.log; without the
      // property the product's own name start is used.
      final String logFilePrefix = logFilePrefixFromArgs == null ? product.getLogNameStart() : logFilePrefixFromArgs;
      Log.setIdeLogFileName(logFilePrefix + ".log");
      Log.setIdeBackupLogFilePrefix(logFilePrefix);
      File logDirectory = JRebelConfiguration.getUserHomeDir();
      // STANDALONE logs beside the code location, using it directly if it is a directory or its
      // parent if it is a jar file; on a bad URI it stays in the user home.
      if (product == Log.Product.STANDALONE) {
        try {
          logDirectory = new File(RebelConfigurator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
          if (!logDirectory.isDirectory()) {
            logDirectory = logDirectory.getParentFile();
          }
        } catch (URISyntaxException uriSyntaxException) {
          // ignore
        }
      }
      String logFilePattern = new File(logDirectory, Log.getIdeLogFileName()).getAbsolutePath();
      String backupLogFilePattern = new File(logDirectory, logFilePrefix + ".%i.log").getAbsolutePath();
      RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
      rollingFileAppender.setContext(loggerContext);
      rollingFileAppender.setFile(logFilePattern);
      rollingFileAppender.setEncoder(encoder);

      // Drops the HTTP wire and header loggers from the file; NEUTRAL leaves every other event to
      // the normal checks.
      rollingFileAppender.addFilter(new Filter<ILoggingEvent>() {
        @Override
        public FilterReply decide(ILoggingEvent iLoggingEvent) {
          String loggerName = iLoggingEvent.getLoggerName();
          return loggerName.startsWith("org.zeroturnaround.bundled.org.apache.http.wire") ||
                  loggerName.startsWith("org.zeroturnaround.bundled.org.apache.http.headers") ||
                  loggerName.startsWith("org.apache.hc.client5.http.wire") ?
                  FilterReply.DENY : FilterReply.NEUTRAL;
        }
      });
      SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
      // 20971520 bytes is 20 * 1024 * 1024.
      triggeringPolicy.setMaxFileSize(new FileSize(20971520L)); // 20 Mb
      triggeringPolicy.start();
      rollingFileAppender.setTriggeringPolicy(triggeringPolicy);

      FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
      rollingPolicy.setMinIndex(1);
      // A window of 1 to 3 keeps at most three backups; on rollover the oldest is deleted and the
      // others shift up one index.
      rollingPolicy.setMaxIndex(3);
      rollingPolicy.setFileNamePattern(backupLogFilePattern);
      rollingPolicy.setContext(loggerContext);
      rollingFileAppender.setRollingPolicy(rollingPolicy);
      // The policy renames its parent's active file, so the parent must be set before it starts.
      rollingPolicy.setParent(rollingFileAppender);
      rollingPolicy.start();
      rollingFileAppender.start();
      rootLogger.addAppender(rollingFileAppender);
    } catch (Throwable e) { // intentionally catching Throwable
      // Any failure, Errors included, leaves a do-nothing appender and empty file names so callers
      // can tell no log file exists.
      NOPAppender<ILoggingEvent> nopAppender = new NOPAppender<>();
      nopAppender.start();
      rootLogger.addAppender(nopAppender);
      Log.setIdeLogFileName("");
      Log.setIdeBackupLogFilePrefix("");
    }
  }

  /**
   * A failure here just leaves console output off; the file appender is unaffected.
   */
  static void configureSysoutAppender(LoggerContext loggerContext, Logger rootLogger) {
    try {
      PatternLayoutEncoder developerConsolePattern = new PatternLayoutEncoder();
      developerConsolePattern.setPattern("%date %level [%.-40t] %logger{10} --- %msg%n");
      developerConsolePattern.setContext(loggerContext);
      developerConsolePattern.start();
      ConsoleAppender<ILoggingEvent> developerConsole = new ConsoleAppender<>();
      developerConsole.setContext(loggerContext);
      developerConsole.setEncoder(developerConsolePattern);
      developerConsole.start();
      rootLogger.addAppender(developerConsole);
    } catch (Throwable e) { // intentionally catching Throwable
    }
  }

  public static PatternLayoutEncoder createEncoder(LoggerContext loggerContext) {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    // Millisecond timestamp, level padded to 5 characters, the first 40 characters of the thread
    // name, and the logger name shortened to about 35 characters.
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%.-40t] %logger{35} - %msg%n");
    encoder.setContext(loggerContext);
    encoder.start();
    return encoder;
  }

  /**
   * Lookup order is rebel.ide.log, then the product's own property, then the default; an
   * unparsable value is logged as an error and the default is kept.
   */
  private static void readLogLevelFromProperties(Log.Product product, LoggerContext loggerContext, Logger rootLogger) {
    // set default log level to TRACE for STANDALONE, for other integrations use INFO
    Log.LogLevel logLevel = product == Log.Product.STANDALONE ? Log.LogLevel.TRACE : Log.LogLevel.INFO;
    String logLevelFromProperties = RebelConf.getProperty("rebel.ide.log");
    if (logLevelFromProperties == null) {
      logLevelFromProperties = RebelConf.getProperty(product.getLogLevelProperty());
    }
    if (logLevelFromProperties != null) {
      String level = replaceCoreLevels(logLevelFromProperties);
      try {
        // Upper-casing makes the match case-insensitive, so "debug" and "DEBUG" both work.
        logLevel = Log.LogLevel.valueOf(level.toUpperCase());
      } catch (IllegalArgumentException e) {
        loggerContext.getLogger(Log.class).error("Invalid logLevel {}", logLevelFromProperties);
      }
    }
    rootLogger.setLevel(logLevel.logbackLevel);
  }

  /**
   * "false" in any case maps to OFF and "true" to INFO, so for example "TRUE" becomes "INFO";
   * other text is returned unchanged.
   */
  private static String replaceCoreLevels(String level) {
    if (level.equalsIgnoreCase(String.valueOf(false))) {
      return Log.LogLevel.OFF.name();
    } else if (level.equalsIgnoreCase(String.valueOf(true))) {
      return Log.LogLevel.INFO.name();
    } else {
      return level;
    }
  }

  /**
   * Copying and clearing under the lock hands each queued event to exactly one caller even if
   * several drain at once.
   */
  public static void popBufferedLogMessages() {
    List<ILoggingEvent> bufferedEvents;
    synchronized (bufferedLogMessages) {
      bufferedEvents = new ArrayList<>(bufferedLogMessages);
      bufferedLogMessages.clear();
    }
    for (ILoggingEvent e : bufferedEvents) {
      // callAppenders goes straight to the appenders, so replayed events skip the root level
      // check; appender filters still apply.
      defaultContext.getLogger("root").callAppenders(e);
    }
  }

  static Level getLogLevel() {
    // Throws NullPointerException if configure has not run yet.
    return defaultContext.getLogger("root").getLevel();
  }

  public static void setLogLevel(String level) {
    // Logback's Level.valueOf falls back to DEBUG for names it does not recognise.
    defaultContext.getLogger("root").setLevel(Level.valueOf(level));
  }

  public static LoggerContext getDefaultContext() {
    return defaultContext;
  }
}
