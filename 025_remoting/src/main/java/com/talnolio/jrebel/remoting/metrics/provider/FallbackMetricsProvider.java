package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Fallback provider. Will return value of primary provider if non-empty.  Otherwise, it will always return values
 * from fallback provider.
 */
public class FallbackMetricsProvider implements AdditionalMetricsPropertiesProvider {
  private final AdditionalMetricsPropertiesProvider primaryProvider;
  private final AdditionalMetricsPropertiesProvider fallbackProvider;

  public FallbackMetricsProvider(AdditionalMetricsPropertiesProvider primaryProvider,
                                 AdditionalMetricsPropertiesProvider fallbackProvider
  ) {
    this.primaryProvider = primaryProvider;
    this.fallbackProvider = fallbackProvider;
  }

  @Override
  public Map<String, Object> get() {
    Map<String, Object> map = primaryProvider.get();
    // The fallback is queried only when the primary map is empty; otherwise the primary map is
    // returned as is. The primary must not return null.
    if (map.isEmpty()) {
      //fallback to secondary provider values
      map = fallbackProvider.get();
    }
    return map;
  }
}
