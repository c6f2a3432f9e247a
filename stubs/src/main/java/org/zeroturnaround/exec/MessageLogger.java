package org.zeroturnaround.exec;

/**
 * Stand-in for zt-exec's MessageLogger: where ProcessExecutor logs what it runs.
 */
public interface MessageLogger {
  void message(String format, Object... arguments);
}
