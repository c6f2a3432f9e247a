package com.zt.jrebel.android.service.logger.logcat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes every line from Android logcat to proper logger level (INFO, DEBUG, ERROR, etc)
 */
public class LogcatLineRouter {
  private static final Logger log = LoggerFactory.getLogger(LogcatLineRouter.class);

  /**
   * Sends the line from Android Logcat to proper logger level.
   *
   * @param line line from Logcat. It starts with timestamp and message level (I/D/E) before text.
   */
  public static void routeLogLine(String line) {
    // 09/23 16:25:01.723 I/MainApp(3741): [LWRSERVICE6] Hello from android Resource Plugin
    if (line.length() > 19) {
      // Index 19 is the level letter. In the sample line, date and time fill 0 to 17 and a space
      // fills 18.
      switch (line.charAt(19)) {
        // FATAL('F'), ERROR('E'), WARN('W'), INFO('I'), DEBUG('D'), VERBOSE('V'),
        case 'F':
        case 'E':
          log.error(line);
          return;
        case 'W':
          log.warn(line);
          return;
        case 'I':
          log.info(line);
          return;
        case 'D':
          log.debug(line);
          return;
        case 'V':
          log.trace(line);
          return;
      }
    }

    // Lines of 19 characters or fewer, and unknown level letters, go to debug.
    log.debug(line);
  }
}
