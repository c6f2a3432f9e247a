/*
 * Caches one repository-backed statistics object per process. getInstance builds a new one when
 * none exists or when its repository reports changes not yet loaded. close drops the cache.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;

public class MetricsStatisticsProvider {

    private static RepositoryMetricsStatistics statistics;

    public static synchronized MetricsStatistics getInstance() {
        // Rebuilding here, instead of reusing the cached object, lets callers see changes written
        // to the metadata directory since the last load.
        if (statistics == null || statistics.getStatisticsRepository().hasUnLoadedChanges()) {
            statistics = new RepositoryMetricsStatistics(RebelFileLayout.getPreferredMetaDataDir());
        }

        return statistics;
    }

    public static void close() {
        statistics = null;
    }
}
