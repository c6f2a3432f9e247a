/*
 * Turns the JSON stats reported by a remote server into a flat map of metrics properties, keeping
 * only a fixed set of known keys and renaming them on the way. The rename table is built once when
 * the class loads, and get() applies it to whatever JSON the source currently returns. Keys the
 * table does not list are dropped.
 */
package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.provider.source.RemoteMetricsSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;

public class RemoteServerMetricsProvider implements AdditionalMetricsPropertiesProvider {

  /**
   * Built once when the class loads. The order matters because some remote keys map to the same
   * property name: "os.name" and "os-name" both become "r.os.name", and a later entry overwrites
   * an earlier one.
   */
  private static List<Pair<String, String>> REMOTE_STATS_KEY_MAPPING = createRemoteStatsKeyMapping();

  private final RemoteMetricsSource metricsSource;

  public RemoteServerMetricsProvider(RemoteMetricsSource metricsSource) {
    this.metricsSource = metricsSource;
  }

  @Override
  public Map<String, Object> get() {
    final JSONObject sourceJson = metricsSource.getSourceJson();
    // With no JSON from the source, the result is an empty, immutable map rather than null.
    if (sourceJson != null) {
      return extractFromJsonObject(sourceJson);
    } else {
      return Collections.emptyMap();
    }
  }

  @NotNull
  public static Map<String, Object> extractFromJsonObject(JSONObject jsonObject) {
    Map<String, Object> result = new HashMap<String, Object>();
    // Walks the table in its order, so when both the dotted and hyphenated forms are present, the
    // hyphenated value added later in the table wins.
    for (Pair<String, String> remoteStatsKey : REMOTE_STATS_KEY_MAPPING) {
      final Object value = jsonObject.get(remoteStatsKey.getLeft());
      // Keys that are absent or hold a JSON null are skipped, so every value in the result is
      // non-null.
      if (value != null) {
        result.put(remoteStatsKey.getRight(), value);
      }
    }
    return result;
  }

  // Maps keys of the remote server's stats to the metrics property names
  private static List<Pair<String, String>> createRemoteStatsKeyMapping() {
    List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
    for (String key : new String[] {"app-server", "app-server-version", "jrebel-core", "jrebel-version", "jvm.bitness", "jvm.generation", "jvm.vendor", "jvm.version", "os.name", "os.arch"}) {
      // Prefixes the key unchanged, e.g. "jvm.bitness" becomes "r.jvm.bitness".
      result.add(Pair.of(key, "r." + key));
    }
    for (String key : new String[] {"os-name", "jvm-vendor", "jvm-generation", "jvm-version"}) {
      // Converts hyphens to dots before prefixing, e.g. "jvm-vendor" becomes "r.jvm.vendor", which
      // merges with the dotted form.
      result.add(Pair.of(key, "r." + key.replace("-", ".")));
    }
    result.add(Pair.of("guid", "remote-installation-guid"));
    for (String key : new String[] {"remote.docker", "remote.vagrant", "paas.cloud-foundry", "paas.hana-cloud", "paas.openshift"}) {
      // These keys keep their names as they are, without the "r." prefix.
      result.add(Pair.of(key, key));
    }
    return result;
  }

}
