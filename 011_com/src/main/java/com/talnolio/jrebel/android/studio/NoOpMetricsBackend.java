package com.talnolio.jrebel.android.studio;

/**
 * A metrics backend that keeps and sends nothing.
 */
class NoOpMetricsBackend implements MetricsContext {

    @Override
    public void sendEvent(Event2 event) {
    }

    @Override
    public void updateProperties(String distinctId, EventProperties properties) {
    }

    @Override
    public void close() {
    }
}
