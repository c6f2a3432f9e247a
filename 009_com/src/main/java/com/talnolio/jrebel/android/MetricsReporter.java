/*
 * Turns service lifecycle calls into analytics events for one user id, each built from a copy of
 * the shared base properties extended by an enricher or message. Events go out through send and
 * identity traits through dispatch; both do nothing once close has run, and send swallows backend
 * failures so tracking never throws to the caller. close flushes and closes the backend once.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;
import com.github.segmentio.models.Traits;
import com.zt.jrebel.android.metrics.json.EventType;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsReporter implements MetricsSink {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsReporter.class);

    private final AnalyticsBackend sink;
    private final ErrorReporter errorReporter;
    private final String distinctId;
    private final Props props;
    /**
     * Makes the install identify happen at most once per reporter, even across threads.
     */
    private final AtomicBoolean installedSent = new AtomicBoolean();
    private volatile boolean closed;

    public MetricsReporter(AnalyticsBackend sink, ErrorReporter errorReporter, String userId, Props props) {

        this.sink = sink;
        this.distinctId = userId;
        this.props = props;
        this.errorReporter = errorReporter;
    }

    @Override
    public final void start() {
        // Unlike the other events, this sends the base props map itself, not a copy.
        send(EventType.SERVICE_STARTED, props);
    }

    @Override
    public final void trackInstalled(PropsEnricher enricher, boolean newVersion) {
        // Only a new version triggers identify, and only the first time; e.g. calls with true,
        // true, false identify once but send three install events.
        if (newVersion && !installedSent.getAndSet(true)) {
            dispatch(new InstallEnricher());
        }
        Props props = new Props();
        // A fresh copy keeps enrichers from changing the base props shared by every later event.
        props.putAll(this.props);
        enricher.enrich(props);
        send(EventType.APPLICATION_INSTALLED, props);
    }

    @Override
    public final void trackRestartPrepared(PropsEnricher enricher) {
        Props props = new Props();
        props.putAll(this.props);
        enricher.enrich(props);
        send(EventType.RESTART_PREPARED, props);
    }

    @Override
    public final void trackReloaded(PropsEnricher enricher) {
        dispatch(new ReloadEnricher());
        Props props = new Props();
        props.putAll(this.props);
        enricher.enrich(props);
        send(EventType.RELOADED, props);
    }

    @Override
    public final void trackError(String message, Throwable e) {

        if (e != null) {
            // The throwable is reported to the error reporter even when metrics are closed.
            errorReporter.report(e);
        }

        Props props = new Props();
        props.putAll(this.props);

        props.put("Log Message", message);
        // Each link of the cause chain gets numbered keys: an exception with one cause yields
        // Type-1, Message-1, From-1 for the outer one and Type-2, Message-2, From-2 for its cause.
        for (int i = 1; e != null; i++) {
            Throwable t = e;
            String n = "-" + i;
            props.put("Type" + n, t.getClass().getName());
            PropsUtil.put(props, "Message" + n, t.getMessage());
            PropsUtil.put(props, "From" + n, t.getStackTrace());

            e = e.getCause();
        }

        send(EventType.UNEXPECTED_ERROR_OCCURRED, props);

    }

    private void dispatch(PropsEnricher... enrichers) {
        Collection<PropsEnricher> all = Arrays.asList(enrichers);
        if (isEnabled()) {
            Traits traits = new Traits();
            for (PropsEnricher e : all) {
                // Traits is passed to enrich as a Props, so the same enrichers can feed both
                // events and identity.
                e.enrich(traits);
            }
            sink.identify(distinctId, traits);
        }
    }

    private void send(EventType type, Props props) {
        if (isEnabled()) {
            LOG.trace("Sending event {}", type);
            try {
                sink.track(distinctId, type, props);
            } catch (Exception e) {
                // Backend failures are only logged at debug, never rethrown.
                LOG.debug("Failed to send event:", e);
            }
        }
    }

    private boolean isEnabled() {
        if (closed) {
            LOG.debug("Metrics already closed!");
        }
        return !closed;
    }

    @Override
    public void close() {
        // Repeated calls return here, so the backend is flushed and closed once.
        if (closed) {
            return;
        }

        closed = true;
        LOG.debug("Closing.");
        try {
            sink.flush();
        } finally {
            sink.close();
        }
    }

    @Override
    public final void trackServiceStopped(String message) {
        Props props = new Props();
        props.putAll(this.props);
        props.put("Message", message);

        send(EventType.SERVICE_STOPPED, props);
    }

    @Override
    public final void trackUnsupportedChange(String message) {
        Props props = new Props();
        props.putAll(this.props);
        props.put("Message", message);

        send(EventType.UNSUPPORTED_CHANGE_DETECTED, props);
    }
}
