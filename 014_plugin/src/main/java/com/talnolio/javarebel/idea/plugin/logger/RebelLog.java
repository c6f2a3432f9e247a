/*
 * Wraps one lazily created platform logger behind static methods. Every call goes through
 * getLogger, which runs init first, so the single instance and its logger exist before use. The
 * level is set to ALL on creation, and the error and log methods write at the logger's warn level.
 */
package com.talnolio.javarebel.idea.plugin.logger;

import com.intellij.openapi.diagnostic.Logger;

import org.apache.log4j.Level;

public class RebelLog {

  private static RebelLog rebellog;

  private Logger log;

  /**
   * Synchronized and null-checked, so concurrent first calls create only one instance; later calls
   * just take the lock and return.
   */
  private static synchronized void init() {
    if (rebellog == null) {
      rebellog = new RebelLog();
      rebellog.log = Logger.getInstance("Intellij.Idea.JRebel.Logger");
      rebellog.log.setLevel(Level.ALL);
    }
  }

  public static void info(String text) {
    getLogger().log.info(text);
  }

  public static void debug(String text) {
    getLogger().log.debug(text);
  }

  public static void debug(Exception e) {
    getLogger().log.debug(e);
  }

  public static void warning(Throwable t) {
    getLogger().log.warn(t);
  }

  public static void warning(String text) {
    getLogger().log.warn(text);
  }

  public static void log(Throwable t) {
    error(t);
  }

  public static void error(Throwable t) {
    getLogger().log.warn(t);
  }

  public static void error(String text) {
    getLogger().log.warn(text);
  }

  public static void error(String text, Throwable t) {
    getLogger().log.warn(text, t);
  }

  private static RebelLog getLogger() {
    init();
    return rebellog;
  }
}
