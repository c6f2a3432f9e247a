package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Simple provider of generic map.
 */
public interface AdditionalMetricsPropertiesProvider {
  /**
   * Return value of additional properties.
   *
   * @return new map
   */
  Map<String, Object> get();
}
