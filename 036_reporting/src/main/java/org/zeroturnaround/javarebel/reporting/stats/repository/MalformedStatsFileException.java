package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.io.IOException;

/**
 * The statistics file is not in the format the reader expects.
 */
public class MalformedStatsFileException extends IOException {

  public MalformedStatsFileException(String message) {
    super(message);
  }
}
