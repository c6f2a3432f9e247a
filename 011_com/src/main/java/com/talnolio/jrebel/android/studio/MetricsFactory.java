/*
 * Builds an IdeMetrics reporter over a no-op metrics backend and passes the given property
 * contributors to its report method once before returning it.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.metrics.crash.CrashReporter;

public class MetricsFactory {

    public static IdeMetrics create(CrashReporter crashReporter,
            String projectId,
            PropertiesContributor... contributors) {
        return createWithSink(new NoOpMetricsBackend(), projectId, contributors);
    }

    /**
     * report runs before the reporter is returned, so the contributors are applied once, at
     * creation.
     */
    private static IdeMetrics createWithSink(MetricsContext sink, String projectId,
            PropertiesContributor... contributors) {
        IdeMetricsReporter res = new IdeMetricsReporter(sink, projectId);
        res.report(contributors);
        return res;
    }

}
