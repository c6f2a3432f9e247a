/*
 * Metrics helpers: one maps a protocol and host to the base URL to use, redirecting known hosts to
 * the active environment when test storage is on; the other tells whether no redeploys and no
 * remote syncs have been counted.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.Environment;
import com.talnolio.javarebel.conf.EnvironmentConf;
import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

public class MixPanelMetricsUtil {
  /**
   * Read once when the class is initialised, so a later change to the test-storage setting is not
   * seen.
   */
  private static final boolean useTestMetrics = RebelConf.useTestStorage();

  public static String translateToStagingProtocolAndHost(String protocol, String host) {
    Environment activeEnvironment = EnvironmentConf.getActiveEnvironment();
    if (!useTestMetrics) {
      return protocol + "://" + host;
    } else if (activeEnvironment.getName().equals("production")) {
      throw new RuntimeException("Cannot use test storage with environment production. Please set the property rebel.profile");
    } else if ("talnolio.com".equals(host)) {
      return activeEnvironment.getZeroturnaroundComUrl();
    } else if ("headless.talnolio.com".equals(host)) {
      return activeEnvironment.getHeadlessUrl();
    } else if ("api.talnolio.com".equals(host)) {
      return activeEnvironment.getApiUrl();
    } else {
      return protocol + "://" + host;
    }
  }

  public static boolean doesNotHaveAnyReloads() {
    MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
    // Both totals are read with the same timestamp so they describe one moment.
    long now = System.currentTimeMillis();
    return statistics.getTotalRedeployCount(now) == 0 && statistics.getTotalRemoteSyncCount(now) == 0;
  }
}
