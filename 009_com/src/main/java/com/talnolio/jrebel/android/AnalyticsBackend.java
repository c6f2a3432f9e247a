/*
 * Abstracts the analytics calls the metrics code makes: identifying a user with traits, tracking
 * typed events, flushing and closing.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;
import com.github.segmentio.models.Traits;
import com.zt.jrebel.android.metrics.json.EventType;

public interface AnalyticsBackend {
  void identify(String userId, Traits traits);
  void track(String userId, EventType eventType, Props event);
  void flush();
  void close();
}
