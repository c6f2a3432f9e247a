/*
 * Adapts a Callable to Runnable, catching every Throwable from it and logging it at error level so
 * none escapes run.
 */
package com.talnolio.jrebel.android;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingRunnable implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(LoggingRunnable.class);

  private final Callable<Void> task;

  public LoggingRunnable(Callable<Void> task) {
    this.task = task;
  }

  @Override
  public void run() {
    try {
      task.call();
    } catch (Throwable e) {
      LOG.error("Failed", e);
    }
  }

}
