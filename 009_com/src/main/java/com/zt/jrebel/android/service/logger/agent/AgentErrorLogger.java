package com.zt.jrebel.android.service.logger.agent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs lines from the JRebel for Android agent log.
 */
public class AgentErrorLogger {
  private static final Logger log = LoggerFactory.getLogger(AgentErrorLogger.class);

  /**
   * Logs a line from the agent log at error level.
   *
   * @param line line from the log.
   */
  public static void logError(String line) {
    // Every agent line is logged at error level, whatever its content.
    log.error(line);
  }
}
