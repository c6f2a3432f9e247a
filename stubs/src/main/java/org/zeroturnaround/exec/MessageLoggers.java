package org.zeroturnaround.exec;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for zt-exec's MessageLoggers.
 */
public class MessageLoggers {
  public static final MessageLogger DEBUG = (format, arguments) -> LoggerFactory.getLogger(ProcessExecutor.class).debug(format, arguments);
  public static final MessageLogger TRACE = (format, arguments) -> LoggerFactory.getLogger(ProcessExecutor.class).trace(format, arguments);
}
