package com.intellij.openapi.diagnostic;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;

/** Stand-in for IntelliJ IDEA's Logger: logs through log4j 1.2 as IDEA does (to the console here, not idea.log). */
public class Logger {
  private final org.apache.log4j.Logger log;

  private Logger(org.apache.log4j.Logger log) {
    this.log = log;
  }

  public static synchronized Logger getInstance(String category) {
    if (!org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements()) BasicConfigurator.configure();
    return new Logger(org.apache.log4j.Logger.getLogger(category));
  }

  public void setLevel(Level level) {
    log.setLevel(level);
  }

  public void info(String message) {
    log.info(message);
  }

  public void debug(String message) {
    log.debug(message);
  }

  public void debug(Throwable t) {
    log.debug(t.getMessage(), t);
  }

  public void warn(String message) {
    log.warn(message);
  }

  public void warn(Throwable t) {
    log.warn(t.getMessage(), t);
  }

  public void warn(String message, Throwable t) {
    log.warn(message, t);
  }
}
