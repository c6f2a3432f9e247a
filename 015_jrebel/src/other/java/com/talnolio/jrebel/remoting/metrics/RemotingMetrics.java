/*
 * Gathers remote-synchronization metrics for the reporting framework through three providers.
 * getPropertiesProvider merges locally known values: sync counts, sync timings, project stats,
 * client settings, module and server counts, and the client's own JVM details.
 * getRemoteServerStatsProvider finds the distinct servers configured for remote-enabled modules,
 * queries each one and maps the first responder's fields to report keys, with the docker and
 * vagrant flags combined over all responses. getMessagingCallbackProvider supplies the after-send
 * resets of SyncCounter and SyncTimer.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.requests.StatsRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Holds no state: every provider call re-reads modules, server configurations and preferences.
 */
class RemotingMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);

  /**
   * Report key names. Interface fields are implicitly public static final constants.
   */
  private interface MixPanelProperties {

    String REMOTE_SYNC_AUTOMATICALLY = "remote.sync-automatically";

    String REMOTE_SERVERS_TOTAL = "remote.servers-total";
    String REMOTE_SERVERS_ACTIVE = "remote.servers-active";

    String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
    String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";
    String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
    String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
    String METRICS_KEY_REMOTE_INSTALLATION_GUID = "remote-installation-guid";

    String METRICS_KEY_IDE_JVM_VERSION = "ide.jvm.version";
    String METRICS_KEY_IDE_JVM_GENERATION = "ide.jvm.generation";
    String METRICS_KEY_IDE_JVM_VENDOR = "ide.jvm.vendor";
  }

  /**
   * @return first server's response with docker/vagrant flags merged from all responses, or null if no server responded
   */
  @Nullable
  private static JSONObject getFirstServerMergedResponse() {
    log.trace("queryRemoteServersAndForwardMetrics()");
    List<RemoteServerConfiguration> serverConfigurations = RemotingMetrics.getDistinctRemoteServers();
    log.trace("serverCount without duplicates {}", serverConfigurations.size());
    List<JSONObject> serverResponses = getRemoteStats(serverConfigurations);
    // When no server responded, null is returned, and the stats provider turns that into an empty
    // map.
    if(serverResponses.isEmpty()) {
      return null;
    }
    // The first response is changed in place, so its own docker and vagrant values are replaced by
    // the merged ones. For example, responses of docker false and docker true leave the first
    // response with docker set to true.
    JSONObject jsonObject = serverResponses.get(0);
    mergeProperty(serverResponses, jsonObject, RemotingMetrics.MixPanelProperties.METRICS_KEY_REMOTE_DOCKER);
    mergeProperty(serverResponses, jsonObject, RemotingMetrics.MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT);
    return jsonObject;
  }

  /**
   * Probes servers and returns zero or more successful responses.
   */
  @NotNull
  private static List<JSONObject> getRemoteStats(List<RemoteServerConfiguration> serverConfigurations) {
    // The try covers the whole loop. An unexpected exception from any server therefore discards
    // the responses already collected and returns an empty list.
    try {
      List<JSONObject> contents = new ArrayList<>();
      for (RemoteServerConfiguration configuration : serverConfigurations) {
        JSONObject content = makeStatsRequest(configuration);
        if (content != null) {
          contents.add(content);
        }
      }
      log.trace("got results from {} servers", contents.size());
      return contents;
    } catch (Exception ex) {
      log.error("Unexpected error while getting remote server responses", ex);
      return Collections.emptyList();
    }
  }

  @Nullable
  private static JSONObject makeStatsRequest(@NotNull RemoteServerConfiguration configuration) throws IOException {
    // Remoting and query failures make this server count as not responding. An IOException
    // propagates to getRemoteStats, where it empties the whole batch.
    try {
      return new StatsRequest(configuration).submit();
    } catch (RemotingException | RemotingMetricsQueryException ex) {
      log.trace("Error - querying remote server metrics failed: " + ex.toString());
      return null;
    }
  }

  /**
   * @return Provider for additional metrics from first responding server
   */
  static AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        // Each call re-runs the server queries rather than reusing an earlier result.
        JSONObject props = RemotingMetrics.getFirstServerMergedResponse();
        if (props == null) {
          return Collections.emptyMap();
        }
        List<Pair<String, String>> keys = getKeys();
        Map<String, Object> values = new HashMap<>();
        for (Pair<String, String> keyPair : keys) {
          // Only values present in the response are copied, under their report keys. Missing or
          // null values are left out rather than reported as null.
          Object o = props.get(keyPair.getLeft());
          if (o != null) {
            values.put(keyPair.getRight(), o);
          }
        }
        return values;
      }

      // Each pair is a response key and a report key. A dotted name and a hyphenated name can map
      // to the same report key, for example os.name and os-name both map to r.os.name. Values are
      // put in list order, so a hyphenated value that is present overwrites the dotted one.
      private List<Pair<String, String>> getKeys() {
        List<Pair<String, String>> keys = new ArrayList<>();
        for (String name : new String[]{
            "app-server", "app-server-version", "jrebel-core", "jrebel-version",
            "jvm.bitness", "jvm.generation", "jvm.vendor", "jvm.version", "os.name", "os.arch"
        }) {
          keys.add(Pair.of(name, "r." + name));
        }
        keys.add(Pair.of("os-name", "r.os.name"));
        keys.add(Pair.of("jvm-vendor", "r.jvm.vendor"));
        keys.add(Pair.of("jvm-generation", "r.jvm.generation"));
        keys.add(Pair.of("jvm-version", "r.jvm.version"));

        // guid is renamed to remote-installation-guid, while the two flag keys and the three paas
        // keys keep their names.
        keys.add(Pair.of("guid", MixPanelProperties.METRICS_KEY_REMOTE_INSTALLATION_GUID));
        for (String name : new String[]{
            MixPanelProperties.METRICS_KEY_REMOTE_DOCKER, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT,
            "paas.cloud-foundry", "paas.hana-cloud", "paas.openshift"
        }) {
          keys.add(Pair.of(name, name));
        }
        return keys;
      }
    };
  }

  /**
   * The flag is written only when some response has the property, so an absent property stays
   * absent instead of becoming false.
   */
  private static void mergeProperty(List<JSONObject> values, JSONObject firstServer, String name) {
    if (isPropertyPresentOnAnyResult(values, name)) {
      boolean val = isBooleanPropertyTrueOnAnyResult(values, name);
      firstServer.put(name, val);
    }
  }


  /**
   * @return true if property is found in any response and is true
   */
  static boolean isBooleanPropertyTrueOnAnyResult(List<JSONObject> values, String name) {
    // A missing or false value is skipped, and a single true response decides the result.
    for (JSONObject value : values) {
      //noinspection SimplifiableConditionalExpression
      Boolean val = (Boolean) value.get(name);
      if (val != null && val) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if property is found in any response
   */
  static boolean isPropertyPresentOnAnyResult(List<JSONObject> values, String name) {
    for (JSONObject value : values) {
      if (value.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return all remote servers minus the duplicates that have same protocol, host and port
   */
  @NotNull
  private static List<RemoteServerConfiguration> getDistinctRemoteServers() {
    // A configuration whose URL cannot be converted is logged and dropped. The input list comes
    // from a HashSet, so which configuration survives for a shared endpoint follows that set's
    // iteration order.
    List<RemoteServerConfiguration> allConfigurations = getAllRemoteServers();
    List<RemoteServerConfiguration> configurations = new ArrayList<>();
    Set<String> knownUrls = new HashSet<>();
    for (RemoteServerConfiguration conf : allConfigurations) {
      try {
        URL url = conf.getUrl().toURL();
        if (knownUrls.add(url.getProtocol() + url.getHost() + url.getPort())) {
          configurations.add(conf);
        }
      } catch (MalformedURLException e) {
        log.trace("Invalid remote url: {}", conf.getUrl());
      }
    }
    return configurations;
  }

  @NotNull
  private static List<RemoteServerConfiguration> getAllRemoteServers() {
    RemoteServerConfigurations configurations = RemoteServerConfigurations.getInstance();
    // multiple idemodules could use the same remote server conf. Using set to avoid sending twice for same conf
    Set<RemoteServerConfiguration> allSyncServers = new HashSet<>();
    for (IdeModule ideModule : getRemotingModules()) {
      for (RemoteServerConfiguration server : configurations.getRemoteServersForModule(ideModule)) {
        // Servers without a URL are skipped, so getDistinctRemoteServers can call getUrl().toURL()
        // without a null check.
        if (server.getUrl() == null) {
          continue;
        }
        allSyncServers.add(server);
      }
    }
    return new ArrayList<>(allSyncServers);
  }

  static AdditionalMetricsPropertiesProvider getPropertiesProvider() {
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        Map<String, Object> props = new LinkedHashMap<>();
        // order matters: later entries overwrite earlier ones with the same key
        props.putAll(new SyncCounter().getProps());
        props.putAll(new SyncTimer().getProps());
        props.putAll(RemotingMetrics.getRemoteProjectStats());
        // The client settings come after the sync and project values but before the module counts
        // and JVM details. On a shared key, the settings therefore override the former and are
        // overridden by the latter.
        props.putAll(JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties());
        props.putAll(RemotingMetrics.getRemotingStats());
        props.putAll(RemotingMetrics.getJavaVersionProperties());
        return props;
      }
    };
  }

  private static Map<String, Object> getJavaVersionProperties() {
    HashMap<String, Object> props = new HashMap<>();
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VERSION, System.getProperty("java.version"));
    // These describe the JVM running this client, not the remote servers, whose JVM fields arrive
    // under r.* keys.
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_GENERATION, StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VENDOR, System.getProperty("java.vendor"));
    return props;
  }

  private static Map<String,Object> getRemotingStats() {
    Map<String, Object> props = new HashMap<>();
    // Total counts all instance servers, while active counts only those with synchronization
    // enabled.
    props.put(MixPanelProperties.REMOTE_SYNC_AUTOMATICALLY, JRebelClientAdapter.getInstance().getClientSettings().isRemoteSyncOnBuild());
    props.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, RemoteServerConfigurations.getInstance().getInstanceServers().size());
    props.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size());

    int jrebelModuleCount = 0;
    int remotingModuleCount = 0;
    // One module can be counted in both tallies. The remote tally uses the same test as
    // getRemotingModules.
    for (IdeModule ideModule : IdeInstance.getInstance().getModules()) {
      if (ideModule.isJRebelEnabled()) {
        jrebelModuleCount++;
      }
      if (ideModule.isRemoteServerSupportEnabled()) {
        remotingModuleCount++;
      }
    }
    log.trace("found " + jrebelModuleCount + " JRebel modules");
    log.trace("found " + remotingModuleCount + " remote modules");
    props.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, remotingModuleCount);
    props.put("ide.projects-with-jrebel", jrebelModuleCount);
    return props;
  }

  static MessagingCallbackProvider getMessagingCallbackProvider() {
    return new MessagingCallbackProvider() {
      @Override
      public MessagingCallback[] get() {
        // Both resets are returned together, so one sent report clears both the since-last-report
        // count and the timing samples.
        return new MessagingCallback[] {new SyncCounter().getMessagingCallback(), new SyncTimer().getMessagingCallback()};
      }
    };
  }


  /**
   * Counts remote-enabled projects that have an explicit server selection configured. Only reported for Eclipse.
   * <br>
   * Note that this counts projects that are 'remote-enabled' but not actually caring if their bytes get synced,
   * as contents of the options file are not checked here
   */
  private static Map<String, Object> getRemoteProjectStats() {
    // For any other product the key is omitted entirely, not reported as zero.
    if (!JRebelClientSettings.Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
      log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
      return Collections.emptyMap();
    }
    List<IdeModule> remotingModules = getRemotingModules();
    int syncCount = SyncCounter.getTotalSyncCount();
    // The stats are skipped only when there are no remote modules and no synchronization has ever
    // been recorded.
    if (remotingModules.isEmpty() && syncCount == 0) {
      log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}", remotingModules.size(), syncCount);
      return Collections.emptyMap();
    }

    RemoteServerConfigurations remoteServerConfigurations = RemoteServerConfigurations.getInstance();
    int explicitProjectCount = 0;
    for (IdeModule remotingModule : remotingModules) {
      RemoteServerConfigurations.ServerSelection serverSelection = remoteServerConfigurations.getServerSelection(remotingModule);
      // Only EXPLICIT_INSTANCE is counted. Other selections are not, and neither is null, because
      // equals is called on the constant.
      if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
        explicitProjectCount++;
      }
    }
    log.trace("Explicit projects: {}, SyncCount: {}", explicitProjectCount, syncCount);

    Map<String, Object> props = new HashMap<>();
    // With remote modules but no explicit selections and no synchronizations, the zero is not
    // reported. For example, 3 remote modules, 0 explicit and a total of 0 give an empty map,
    // while a total of 1 reports a count of 0.
    if (explicitProjectCount > 0 || syncCount > 0) {
      props.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitProjectCount);
    }
    return props;
  }

  /**
   * Keeps the IDE's modules in their given order. Both the server list and the project stats use
   * this list.
   */
  private static List<IdeModule> getRemotingModules() {
    List<IdeModule> remoteSyncEnabledModules = new ArrayList<>();
    for (IdeModule ideModule : IdeInstance.getInstance().getModules()) {
      if (ideModule.isRemoteServerSupportEnabled()) {
        remoteSyncEnabledModules.add(ideModule);
      }
    }
    return remoteSyncEnabledModules;
  }

}
