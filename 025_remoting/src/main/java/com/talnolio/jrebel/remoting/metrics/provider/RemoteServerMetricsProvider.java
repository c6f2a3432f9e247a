/*
 * Turns the raw stats map returned by the remote server into metric properties under client-side
 * names. get asks the RemotingServerMetricsSource for the map and passes it through a fixed list
 * of source-to-target key pairs. A null source map yields an empty, immutable map.
 */
package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Simple provider of additional properties of remote server JRebel setup.
 */
public class RemoteServerMetricsProvider implements AdditionalMetricsPropertiesProvider {
  /**
   * Pairs are applied in list order, so a later pair with the same target wins: a map holding both
   * os.name and os-name ends up with the os-name value under r.os.name.
   */
  private static List<Pair<String, String>> REMOTE_STATS_KEY_MAPPING = createRemoteStatsKeyMapping();

  private final RemotingServerMetricsSource metricsSource;

  public RemoteServerMetricsProvider(RemotingServerMetricsSource metricsSource) {
    this.metricsSource = metricsSource;
  }

  /**
   * Query the remote server and return the mapped properties.
   *
   * @return new map
   */
  @Override
  public Map<String, Object> get() {
    Map<String, Object> sourceMap = metricsSource.getSourceMap();
    if (sourceMap != null) {
      return extractFromJsonObject(sourceMap);

    }
    return Collections.emptyMap();
  }

  @NotNull
  public static Map<String, Object> extractFromJsonObject(Map<String, Object> source) {
    Map<String, Object> res = new HashMap<>();
    for (Pair<String, String> keys : REMOTE_STATS_KEY_MAPPING) {
      Object value = source.get(keys.getLeft());
      // Missing or null source values produce no entry at all.
      if (value != null) {
        res.put(keys.getRight(), value);
      }
    }
    return res;
  }

  private static List<Pair<String, String>> createRemoteStatsKeyMapping() {
    List<Pair<String, String>> keyMapping = new ArrayList<>();
    for (String k : new String[]{
      "app-server",
      "app-server-version",
      "jrebel-core",
      "jrebel-version",
      "jvm.bitness",
      "jvm.generation",
      "jvm.vendor",
      "jvm.version",
      "os.name",
      "os.arch"
    }) {
      // For example, jvm.version becomes r.jvm.version.
      keyMapping.add(Pair.of(k, "r." + k));
    }
    keyMapping.add(Pair.of("os-name", "r.os.name"));
    keyMapping.add(Pair.of("jvm-vendor", "r.jvm.vendor"));
    keyMapping.add(Pair.of("jvm-generation", "r.jvm.generation"));
    keyMapping.add(Pair.of("jvm-version", "r.jvm.version"));
    // guid is renamed entirely rather than prefixed.
    keyMapping.add(Pair.of("guid", "remote-installation-guid"));
    for (String k : new String[]{
      "remote.docker",
      "remote.vagrant",
      "paas.cloud-foundry",
      "paas.hana-cloud",
      "paas.openshift"
    }) {
      // These flags keep their original names.
      keyMapping.add(Pair.of(k, k));
    }

    return keyMapping;
  }
}
