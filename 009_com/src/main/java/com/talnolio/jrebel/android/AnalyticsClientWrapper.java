/*
 * Adapts a segmentio AnalyticsClient to AnalyticsBackend by forwarding each call to it, so the
 * metrics code depends only on the interface.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.AnalyticsClient;
import com.github.segmentio.models.Props;
import com.github.segmentio.models.Traits;
import com.zt.jrebel.android.metrics.json.EventType;

public final class AnalyticsClientWrapper implements AnalyticsBackend {

  private final AnalyticsClient client;

  public AnalyticsClientWrapper(AnalyticsClient client) {
    this.client = client;
  }

  @Override
  public void identify(String userId, Traits traits) {
    client.identify(userId, traits);
  }

  @Override
  public void track(String userId, EventType eventType, Props props) {
    // The client takes a plain string event name, so the event type's toString result becomes the
    // name sent.
    client.track(userId, eventType.toString(), props);
  }

  @Override
  public void flush() {
    client.flush();
  }

  @Override
  public void close() {
    client.close();
  }

}
