/*
 * Builds the remoting metric providers for the reporting layer. One provider assembles local
 * properties from the sync counter, the sync timer, project and server counts, client settings and
 * JVM info. Another gathers per-server statistics from each distinct configured remote server,
 * merging the keys in MERGE_METRIC_KEY_SET, and hands the result together with a
 * preferences-backed cache to a fallback provider. A third supplies message interceptors for the
 * counter and the timer. Because the providers are lambdas or anonymous classes, their values are
 * recomputed from the RemotingContext and the IDE module list each time they are called.
 * updateRemoteStatsCache refreshes the cache from those servers plus a given one, but only when
 * the cache reports itself stale.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.CachedMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.FallbackMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MergingMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.metrics.provider.RemoteServerMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class RemotingMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);
  /**
   * Metric keys whose values are fetched from each remote server separately
   * and merged locally.
   */
  public static Set MERGE_METRIC_KEY_SET = getMergeMeticsKeySet();

  /**
   * Shared source of the sync counter and the server configurations, read by every instance
   * method.
   */
  private final RemotingContext context;

  public RemotingMetrics(RemotingContext context) {
    this.context = context;
  }

  public AdditionalMetricsPropertiesProvider getPropertiesProvider() {
    // Later putAll calls overwrite earlier ones on equal keys, so a key from the client settings
    // replaces the same key from the sync counter. The LinkedHashMap keeps each key at its
    // first-insertion position.
    return () -> {
      Map<String, Object> props = new LinkedHashMap<>();
      props.putAll(context.getSyncCounter().getProps());
      props.putAll(new SyncTimer().getProps(context));
      props.putAll(getRemoteProjectStats());
      props.putAll(JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties());
      props.putAll(getRemotingStats());
      props.putAll(getJavaVersionProperties());

      return props;
    };
  }

  public AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        // The server list and its providers are rebuilt on every get, so servers added or removed
        // since the last call are reflected. The merging provider is passed first and the cache
        // second.
        MergingMetricsProvider mainProvider = createMergingMetricsProvider(filterDistinct(getAllRemoteServers()));
        CachedMetricsProvider cache = createCachedMetricsProvider();
        FallbackMetricsProvider fallbackMetricsProvider = new FallbackMetricsProvider(mainProvider, cache);
        return fallbackMetricsProvider.get();
      }
    };
  }

  public void updateRemoteStatsCache(RemoteServerConfiguration remoteServerConfiguration) {
    CachedMetricsProvider cache = createCachedMetricsProvider();
    if (cache.shouldUpdate()) {
      log.info("Remote metrics cache is stale, try to update");
      // The given configuration goes first so that filterDistinct keeps it over any configured
      // server with the same protocol, host and port.
      List<RemoteServerConfiguration> serversToTryToCache = new ArrayList<>();
      serversToTryToCache.add(remoteServerConfiguration);
      serversToTryToCache.addAll(getAllRemoteServers());
      boolean cacheUpdated = cache.updateCacheValues(createMergingMetricsProvider(filterDistinct(serversToTryToCache)));
      log.info(cacheUpdated ? "Cache was update" : "Cache was not update");
    } else {
      log.info("Remote metrics cache is up to date");
    }
  }

  /**
   * Creates one provider per server, each over its own RemotingServerMetricsSource. An empty list
   * yields a merging provider with no sources.
   */
  private static MergingMetricsProvider createMergingMetricsProvider(@NotNull List<RemoteServerConfiguration> serversToQuery) {
    List<RemoteServerMetricsProvider> serverMetricsProviders = new ArrayList<>();
    for (RemoteServerConfiguration remoteServerConfiguration : serversToQuery) {
      RemotingServerMetricsSource mericsSource = new RemotingServerMetricsSource(remoteServerConfiguration);
      serverMetricsProviders.add(new RemoteServerMetricsProvider(mericsSource));
    }
    return new MergingMetricsProvider(MERGE_METRIC_KEY_SET, serverMetricsProviders);
  }

  @NotNull
  private static CachedMetricsProvider createCachedMetricsProvider() {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    return new CachedMetricsProvider(prefs);
  }

  /**
   * Different remote server configurations can point to the same server;
   * keeps only the first configuration per protocol, host and port.
   */
  @NotNull
  private static List<RemoteServerConfiguration> filterDistinct(List<RemoteServerConfiguration> configurationsToFilter) {
    List<RemoteServerConfiguration> filteredServers = new ArrayList<>();
    Set<String> serversSet = new HashSet<>();
    for (RemoteServerConfiguration configuration : configurationsToFilter) {
      try {
        URL url = configuration.getUrl().toURL();
        if (serversSet.add(url.getProtocol() + url.getHost() + url.getPort())) {
          filteredServers.add(configuration);
        }
      } catch (MalformedURLException e) {
        // A configuration whose URL cannot be converted is skipped entirely and logged only at
        // trace level.
        log.trace("Invalid remote url: {}", configuration.getUrl());
      }
    }
    return filteredServers;
  }

  /**
   * Collect servers to query for data
   *  - All available servers for all remoting server modules
   */
  @NotNull
  private List<RemoteServerConfiguration> getAllRemoteServers() {
    RemoteServerConfigurations remoteServerConfigurations = context.getConfigurations();
    // The LinkedHashSet drops a configuration equal to one already collected for an earlier module
    // and keeps first-seen order, so a server shared by two modules appears once.
    Set<RemoteServerConfiguration> remoteServers = new LinkedHashSet<>();
    for (IdeModule ideModule : getRemotingModules()) {
      for (RemoteServerConfiguration serverConfig : remoteServerConfigurations.getRemoteServersForModule(ideModule)) {
        // Configurations without a URL are left out, because filterDistinct needs the URL to build
        // its key.
        if (serverConfig.getUrl() == null) {
          continue;
        }
        remoteServers.add(serverConfig);
      }
    }
    return new ArrayList<>(remoteServers);
  }

  /**
   * Java version metrics
   */
  private static Map<String, Object> getJavaVersionProperties() {
    Map<String, Object> javaVersionProperties = new HashMap<>();
    javaVersionProperties.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VERSION, System.getProperty("java.version"));
    // The library normalizes the raw java.version string into a major-version generation value.
    javaVersionProperties.put(MixPanelProperties.METRICS_KEY_IDE_JVM_GENERATION, StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
    javaVersionProperties.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VENDOR, System.getProperty("java.vendor"));
    return javaVersionProperties;
  }

  private Map<String, Object> getRemotingStats() {
    // remote projects
    // remote servers total
    Map<String, Object> props = new HashMap<>();
    props.put(MixPanelProperties.REMOTE_SYNC_AUTOMATICALLY, JRebelClientAdapter.getInstance().getClientSettings().isRemoteSyncOnBuild().getMetricValue());
    // The total counts all instance servers, while the active count below counts only those with
    // sync enabled.
    props.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, context.getConfigurations().getInstanceServers().size());
    props.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, context.getConfigurations().getSyncEnabledInstanceServers().size());

    int javaProjectCounter = 0;
    int remoteProjectsCounter = 0;
    // Counts over all IDE modules, not only remoting ones, so a single module can add to both
    // counters.
    for (IdeModule ideModule : IdeInstance.getInstance().getModules()) {
      if (ideModule.isJRebelEnabled()) {
        javaProjectCounter++;
      }
      if (ideModule.isRemoteServerSupportEnabled()) {
        remoteProjectsCounter++;
      }
    }
    log.trace("found " + javaProjectCounter + " JRebel modules");
    log.trace("found " + remoteProjectsCounter + " remote modules");
    props.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, remoteProjectsCounter);
    props.put("ide.projects-with-jrebel", javaProjectCounter);

    return props;
  }

  public MessagingCallbackProvider getMessagingCallbackProvider() {
    // Each call builds a new array holding the shared sync counter's callback and a callback from
    // a new SyncTimer.
    return () -> {
      return new MessageInterceptor[] {
        context.getSyncCounter().getMessagingCallback(),
        new SyncTimer().getMessagingCallback(context)
      };
    };
  }

  /**
   * Remote Server conf stats
   *  - How much projects explicitly uses specific remote?
   */
  private Map<String, Object> getRemoteProjectStats() {
    // For any product other than Eclipse the map is empty, so the explicit-config count is
    // reported only for Eclipse.
    if (!Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
      log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
      return Collections.emptyMap();
    }
    List<IdeModule> remotingModules = getRemotingModules();
    int totalSyncCount = context.getSyncCounter().getTotalSyncCount();

    // For example, with no remoting modules and zero syncs the method returns here. With two syncs
    // and no modules it continues, and a count of 0 is still reported below.
    if (remotingModules.isEmpty() && totalSyncCount == 0) {
      log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}", remotingModules.size(), totalSyncCount);
      return Collections.emptyMap();
    }
    RemoteServerConfigurations remoteServerConfigurations = context.getConfigurations();
    int explicitProjectsCount = 0;
    for (IdeModule remotingModule : remotingModules) {
      RemoteServerConfigurations.ServerSelection serverSelection = remoteServerConfigurations.getServerSelection(remotingModule);
      // Only modules bound to an explicitly chosen instance are counted; other selection modes add
      // nothing.
      if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
        explicitProjectsCount++;
      }
    }
    log.trace("Explicit projects: {}, SyncCount: {}", explicitProjectsCount, totalSyncCount);
    Map<String, Object> props = new HashMap<>();
    // After the early return, this check drops only one case: remoting modules are present, none
    // of them is explicit, and there are no syncs. For example, three implicit modules and zero
    // syncs give an empty map.
    if (explicitProjectsCount > 0 || totalSyncCount > 0) {
      props.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitProjectsCount);
    }
    return props;
  }

  /**
   * Modules with remote server support enabled.
   */
  private static List<IdeModule> getRemotingModules() {
    // Uses the same isRemoteServerSupportEnabled test as the remote-project counter in
    // getRemotingStats, so both agree on which modules count.
    List<IdeModule> remotingModules = new ArrayList<>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isRemoteServerSupportEnabled()) {
        remotingModules.add(module);
      }
    }
    return remotingModules;
  }

  @NotNull
  private static HashSet<String> getMergeMeticsKeySet() {
    // Returns a new mutable set of the two keys whose per-server values the merging provider
    // combines.
    return new HashSet<>(Arrays.asList(MixPanelProperties.METRICS_KEY_REMOTE_DOCKER,
      MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT));
  }

  /**
   * Holds the key names used in the reported property maps; each provider writes its values under
   * these strings.
   */
  public interface MixPanelProperties {
    String REMOTE_SYNC_AUTOMATICALLY = "remote.sync-automatically";
    String REMOTE_SERVERS_TOTAL = "remote.servers-total"; // All remote servers
    String REMOTE_SERVERS_ACTIVE = "remote.servers-active"; // Remote servers with remote sync enabled
    String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
    String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";
    String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
    String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
    String METRICS_KEY_REMOTE_INSTALLATION_GUID = "remote-installation-guid";

    /**
     * Java version metrics
     */
    String METRICS_KEY_IDE_JVM_VERSION = "ide.jvm.version";
    String METRICS_KEY_IDE_JVM_GENERATION = "ide.jvm.generation";
    String METRICS_KEY_IDE_JVM_VENDOR = "ide.jvm.vendor";
  }

}
