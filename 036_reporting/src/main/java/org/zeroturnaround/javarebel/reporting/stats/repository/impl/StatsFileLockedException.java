package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;

/**
 * Another process holds the lock of the statistics file longer than we wait.
 */
class StatsFileLockedException extends IOException {

  StatsFileLockedException(String message) {
    super(message);
  }
}
