package org.zeroturnaround.javarebel.reporting.stats;

/**
 * Plugin statistics - reloads, redeploys, etc.
 */
public interface IMetricsStatistics {
}
