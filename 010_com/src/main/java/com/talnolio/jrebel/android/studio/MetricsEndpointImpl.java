/*
 * Forwards metrics events and identity changes coming from the service to the IDE's metrics
 * component. Both methods do nothing when no metrics instance is available. Each catches every
 * exception, logs it and reports it with this project, so a metrics failure never reaches the
 * calling service code. Both return null as their Void result.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.zt.jrebel.android.ide.spi.IdeMetricsEndpoint;
import com.zt.jrebel.android.metrics.IdeMetrics;

import org.slf4j.Logger;

public class MetricsEndpointImpl implements IdeMetricsEndpoint {

    private static final Logger logger = LogFactory.getLogger(MetricsEndpointImpl.class);

    private final Project project;

    MetricsEndpointImpl(Project project) {
        this.project = project;
    }

    @Override
    public Void metricsEvent(String eventName, MetricsEvent2 event) {
        try {
            // The metrics instance is looked up on every call rather than cached, so a component
            // that becomes available later is picked up.
            IdeMetrics metrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
            if (metrics != null) {
                metrics.trackEvent(eventName, event);
            }
        } catch (Exception e) {
            logger.e("Unexpected exception when sending service metrics");
            ErrorReporter.report(project, e);
        }
        return null;
    }

    @Override
    public Void metricsReidentify(String oldAnonymousId, MetricsIdentity metricsIdentity) {
        try {
            IdeMetrics metrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
            if (metrics != null) {
                metrics.reidentify(oldAnonymousId, metricsIdentity);
            }
        } catch (Exception e) {
            logger.e("Unexpected exception when sending service metrics");
            ErrorReporter.report(project, e);
        }

        return null;
    }

}
