/*
 * Combines several providers into one map. Every entry comes from the first provider that returns
 * a non-empty map, while the Boolean values of the configured combine keys are OR-ed across all
 * providers and override that first map.
 */
package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges multiple providers to {@link #get()} additional metrics properties.
 */
public class MergingMetricsProvider implements AdditionalMetricsPropertiesProvider {

  private final List<? extends AdditionalMetricsPropertiesProvider> providers;
  private final Set<String> combineKeys;

  public MergingMetricsProvider(Set<String> combineKeys, List<? extends AdditionalMetricsPropertiesProvider> providers) {
    this.providers = providers;
    this.combineKeys = combineKeys;
  }

  MergingMetricsProvider(Set<String> combineKeys, AdditionalMetricsPropertiesProvider... providers) {
    this.providers = Arrays.asList(providers);
    this.combineKeys = combineKeys;
  }

  /**
   * Return merged map of properties; boolean values of combine keys are OR-ed across all providers.
   *
   * @return new map
   */
  @Override
  public Map<String, Object> get() {
    HashMap<String, Object> res = new HashMap<>();
    HashMap<String, Object> postProcessed = new HashMap<>();

    for (AdditionalMetricsPropertiesProvider provider : providers) {
      Map<String, Object> map = provider.get();
      if (!map.isEmpty()) {
        if (res.isEmpty()) {
          // first non-empty result
          res.putAll(map);
        }
        // A combine key whose values are never Boolean keeps whatever the first map held.
        for (String key : combineKeys) {
          Object value = map.get(key);
          if (value instanceof Boolean) {
            // Example with combine key f: a first map {x=1, f=false} and a second {f=true, y=2}
            // give {x=1, f=true}; y is dropped because later maps only contribute combine keys.
            postProcessed.put(key, Boolean.TRUE.equals(postProcessed.get(key)) || ((boolean) value));
          }
        }
      }
    }
    res.putAll(postProcessed);
    return res;
  }


}
