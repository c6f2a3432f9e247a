package com.zt.jrebel.android.metrics.json;

import java.util.Map;

/**
 * Metrics event: user id, event type and a free-form property map.
 */
public class MetricsEvent {
  public String userId;
  public EventType type;
  public Map<String, Object> properties;
}
