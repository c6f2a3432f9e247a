package org.zeroturnaround.exec.stream.slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.stream.LogOutputStream;

/**
 * Stand-in for zt-exec's Slf4jStream: a process's output lines logged to the caller's logger.
 */
public class Slf4jStream {
  private final Logger log;

  private Slf4jStream(Logger log) {
    this.log = log;
  }

  public static Slf4jStream ofCaller() {
    return new Slf4jStream(LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass()));
  }

  public LogOutputStream asDebug() {
    return new LogOutputStream() {
      @Override
      protected void processLine(String line) {
        log.debug(line);
      }
    };
  }
}
