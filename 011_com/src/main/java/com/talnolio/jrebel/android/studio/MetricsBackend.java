package com.talnolio.jrebel.android.studio;

import java.io.Closeable;

/**
 * Where the metrics go: the events, and the properties of the user they are reported for.
 */
public interface MetricsBackend extends Closeable {

    void sendEvent(Event2 event);

    void updateProperties(String distinctId, EventProperties properties);
}
