/*
 * Forwards metrics events and re-identification calls to the application's IdeMetrics instance,
 * and drops them when the metrics component returns none. Both methods catch any exception, log it
 * and hand it to ErrorReporter with this handler's project, so a metrics failure never reaches the
 * caller. Each returns null to satisfy the Void return type.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.zt.jrebel.android.ide.spi.IdeMetricsEndpoint;
import com.zt.jrebel.android.metrics.IdeMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsEventHandler implements IdeMetricsEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsEventHandler.class);

    private final Project project;

    /**
     * The project is used only when reporting errors.
     */
    MetricsEventHandler(Project project) {
        this.project = project;
    }

    @Override
    public Void metricsEvent(String groupId, Event2 event) {
        try {
            final IdeMetrics ideMetrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
            if (ideMetrics != null) {
                ideMetrics.trackEvent(groupId, event);
            }
        } catch (Exception e) {
            LOG.error("Unexpected exception when sending service metrics");
            ErrorReporter.handleUncaught(project, e);
        }
        return null;
    }

    @Override
    public Void metricsReidentify(String groupId, EventProperties properties) {
        try {
            final IdeMetrics ideMetrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
            if (ideMetrics != null) {
                ideMetrics.reidentify(groupId, properties);
            }
        } catch (Exception e) {
            LOG.error("Unexpected exception when sending service metrics");
            ErrorReporter.handleUncaught(project, e);
        }
        return null;
    }
}
