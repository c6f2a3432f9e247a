package com.talnolio.javarebel;

import java.util.Collections;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Sends the usage statistics of the last interval to the licence server (scheduled every 15 minutes by LeaseManager).
 */
final class LicenseServerStatsTask implements Runnable {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final LicenseServerClient client;

  LicenseServerStatsTask(LicenseServerClient client) {
    this.client = client;
  }

  @Override
  public void run() {
    try {
      client.submitBulkStatistics(15 * 60, Collections.<TimestampedValue>emptyList());
      LicensePreferences.getInstance().markBulkStatisticsSent();
    } catch (Exception e) {
      LOG.debug("Bulk statistics not sent: {}", e.getMessage());
    }
  }
}
