package com.talnolio.jdi.util.log;

/**
 * Single-method hook that is notified ahead of every log write.
 */
public interface LoggerFactoryListener {

  /**
   * Called before a new log entry is written.
   */
  void beforeWrite();
}
