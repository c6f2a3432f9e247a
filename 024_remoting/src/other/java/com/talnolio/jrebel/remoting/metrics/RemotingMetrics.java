/*
 * Collects usage statistics from configured remote servers and forwards them as one remote-stats
 * metrics message, enriched with local licence, sync and IDE data. A single instance, created once
 * through init, owns a single-thread scheduler. The constructor queues an IDENTIFY message at
 * once, plus an hourly task that sends a STATS message at most once a day. Each send drops
 * duplicate servers by protocol, host and port, queries the rest in turn, keeps the first answer
 * as the base payload and merges the docker and vagrant flags from all answers into it.
 * SyncCounter and SyncTimer keep per-period sync counts and times in preferences and a stats
 * store, which success callbacks reset only after a STATS message is delivered.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.requests.StatsRequest;
import com.talnolio.jrebel.remoting.util.MathsUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class RemotingMetrics {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);
    /**
     * True when the system property rebel.ide.test.fast_stats is set to true (Boolean.getBoolean).
     * It only shortens the first delay of the daily stats task from 10 minutes to 1.
     */
    private static final boolean TEST_FAST_STATS = Boolean.getBoolean("rebel.ide.test.fast_stats");
    /**
     * Earliest wall-clock time in milliseconds at which the next STATS message may go. It is
     * static, so it is shared across the process, and starting at 0 lets the first scheduled check
     * pass at once.
     */
    private static volatile long nextStatsMsgAllowedAt = 0;
    private static final MetricsType initialMessageType = MetricsType.IDENTIFY;

    /**
     * Set once by init and never cleared here. getInstance reads it without locking.
     */
    private static RemotingMetrics instance;
    private final ScheduledExecutorService executorService;
    private final RemotingProjectListCallback projectListCallback;

    /**
     * Order matters: the callback is stored and the executor created before the daily task is
     * scheduled and the initial IDENTIFY query is queued, since both read them. The constructor
     * returns without waiting for either.
     */
    private RemotingMetrics(List<Project> projectList, RemotingProjectListCallback callback) {
        projectListCallback = callback;
        // One thread runs both the hourly check and every query-and-send task, so sends never
        // overlap and run in submission order.
        executorService = Executors.newSingleThreadScheduledExecutor();
        scheduleDailyStatsMessageTask();
        queryRemoteServersAndForwardMetrics(projectList, initialMessageType);
    }

    /**
     * Synchronized so two racing callers cannot both build an instance. The first call creates and
     * returns it; every later call throws IllegalStateException, even with the same arguments.
     */
    public static synchronized RemotingMetrics init(@NotNull List<Project> projectList,
                                                    @NotNull RemotingProjectListCallback projectListCallback) {
        if (instance == null) {
            instance = new RemotingMetrics(projectList, projectListCallback);
            return instance;
        }
        throw new IllegalStateException("RemotingMetrics has already been initialized.");
    }

    /**
     * Returns null until init has succeeded.
     */
    @Nullable
    public static RemotingMetrics getInstance() {
        return instance;
    }

    /**
     * Returns the same field as getInstance.
     */
    @Deprecated
    @Nullable
    public static RemotingMetrics getInstanceOrNull() {
        return instance;
    }

    /**
     * The enabled check and the server deduplication run on the caller's thread, so licence and
     * environment data are captured at call time. The network queries and the send run later on
     * the single executor thread. The method returns at once and reports nothing back.
     */
    public void queryRemoteServersAndForwardMetrics(final List<Project> projectList, final MetricsType msgType) {
        // When usage reporting is off nothing is queued, so no message is built and the STATS
        // success callbacks reset no counters.
        if (!JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
            log.trace("queryRemoteServersAndForwardMetrics() skipped");
            return;
        }
        log.trace("queryRemoteServersAndForwardMetrics() projectCount {}", projectList.size());

        final List<RemotingMetricsQueryData> remotingMetricsQueryData = excludeDuplicateServers(projectList);
        log.trace("serverCount without duplicates {}", remotingMetricsQueryData.size());

        Runnable queryAndForwardMetrics = new Runnable() {
            @Override
            public void run() {
                try {
                    // The first server that answers supplies the base payload and the project data
                    // (environment options, licence props) for the message. Later answers only
                    // contribute the merged flags.
                    JSONObject firstServerProperties = null;
                    RemotingMetricsQueryData firstServerQueryData = null;
                    ArrayList<JSONObject> allResults = new ArrayList<JSONObject>();
                    for (RemotingMetricsQueryData nextServer : remotingMetricsQueryData) {
                        JSONObject currentServerProperties;
                        // A failing server is logged and skipped, so one unreachable server does
                        // not stop the rest from being queried.
                        try {
                            StatsRequest statsRequest = new StatsRequest(nextServer.server);
                            currentServerProperties = statsRequest.submit();
                            allResults.add(currentServerProperties);

                            if (firstServerQueryData == null) {
                                firstServerQueryData = nextServer;
                                firstServerProperties = currentServerProperties;
                            }
                        } catch (RemotingException e) {
                            log.trace("Error - quering remote server metrics failed: " + e.toString());
                        } catch (RemotingMetricsQueryException e) {
                            log.trace("Error - quering remote server metrics failed: " + e.toString());
                        }
                    }
                    log.trace("got results from {} servers", allResults.size());

                    // If no server answered, no message is sent at all.
                    if (firstServerProperties != null && firstServerQueryData != null) {
                        // Docker and vagrant flags are combined across all answers, so the single
                        // message shows any server using them, not just the first.
                        mergeProperty(allResults, firstServerProperties, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER);
                        mergeProperty(allResults, firstServerProperties, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT);

                        try {
                            sendMetrics(
                                    firstServerProperties,
                                    firstServerQueryData.environmentOptions,
                                    firstServerQueryData.licenseProps,
                                    msgType
                            );
                        } catch (RemotingMetricsSendException e) {
                            log.trace("Error - forwarding remote server metrics failed: " + e.getMessage());
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable keeps a bad response from ending the task silently, since
                    // an error from a submitted task would only be stored in the discarded Future.
                    log.trace("Got unexpected error", t);
                }
            }
        };

        // The returned Future is not kept, so callers cannot wait for or cancel the work.
        executorService.submit(queryAndForwardMetrics);
    }

    /**
     * Builds a provider whose get call queries servers synchronously on the calling thread and
     * stops at the first that answers. It copies a fixed set of that response's keys under names
     * prefixed with r., and returns an empty map when no server answers.
     */
    static AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider(final RemotingProjectListCallback projectListCallback) {
        return new AdditionalMetricsPropertiesProvider() {
            @Override
            public Map<String, Object> get() {
                JSONObject firstServerProperties = getFirstServerResponse(projectListCallback.getAllRemotingProjects());

                if (firstServerProperties == null) return Collections.emptyMap();

                List<Pair<String, String>> keys = getKeys();
                Map<String, Object> result = new HashMap<String, Object>();
                // Keys are applied in list order and only non-null values are copied. When a
                // response holds both os.name and os-name, the later pair (os-name) wins for
                // r.os.name.
                for (Pair<String, String> key : keys) {
                    Object value = firstServerProperties.get(key.getLeft());
                    if (value != null) {
                        result.put(key.getRight(), value);
                    }
                }

                return result;
            }

            private List<Pair<String, String>> getKeys() {
                List<Pair<String, String>> keys = new ArrayList<Pair<String, String>>();

                String[] keysToPrefixWithR = new String[] {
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
                };

                // Each plain key maps to itself with an r. prefix; for example, jvm.version
                // becomes r.jvm.version.
                for(String keyToPrefixWithR: keysToPrefixWithR) {
                    keys.add(Pair.of(keyToPrefixWithR, "r." + keyToPrefixWithR));
                }

                // Hyphenated spellings map onto the same r. names as their dotted forms, so either
                // spelling in a response fills the same output key.
                keys.add(Pair.of("os-name", "r.os.name"));
                keys.add(Pair.of("jvm-vendor", "r.jvm.vendor"));
                keys.add(Pair.of("jvm-generation", "r.jvm.generation"));
                keys.add(Pair.of("jvm-version", "r.jvm.version"));

                return keys;
            }
        };
    }

    /**
     * Tries the deduplicated servers in order and returns the first successful response. Any
     * exception from a server is logged and the next one is tried. Returns null when none answers
     * or the list is null or empty.
     */
    @Nullable
    private static JSONObject getFirstServerResponse(List<Project> projectList) {
        for (RemotingMetricsQueryData nextServer : excludeDuplicateServers(projectList)) {
            try {
                StatsRequest statsRequest = new StatsRequest(nextServer.server);
                return statsRequest.submit();
            } catch (Exception e) {
                log.trace("Error - quering remote server metrics failed: " + e.toString());
            }
        }
        return null;
    }

    /*
    Merges a boolean flag from all server results into returnJO:
    it is set only if any result contains the key, and is true if any result has it true.
    */
    private static void mergeProperty(ArrayList<JSONObject> allResults, JSONObject returnJO, String propertyName) {
        // Example: for results [{remote.docker:false}, {remote.docker:true}, {}] the key is
        // present and one value is true, so returnJO gets true. If no result has the key, returnJO
        // is left unchanged.
        if (isPropertyPresentOnAnyResult(allResults, propertyName)) {
            returnJO.put(propertyName, isBooleanPropertyTrueOnAnyResult(allResults, propertyName));
        }
    }

    /**
     * Missing or null values are ignored. Each present value is cast to Boolean, so a value of
     * another type throws ClassCastException, which the task-level catch logs. An empty list gives
     * false.
     */
    static boolean isBooleanPropertyTrueOnAnyResult(ArrayList<JSONObject> allResults, String propertyName) {
        boolean result = false;
        for (JSONObject nextResult : allResults) {
            Boolean nextValue = (Boolean) nextResult.get(propertyName);

            if (nextValue != null) {
                result = result || nextValue;
            }
        }
        return result;
    }

    /**
     * Returns true on the first result that contains the key, even if its value is null.
     */
    static boolean isPropertyPresentOnAnyResult(ArrayList<JSONObject> allResults, String propertyName) {
        for (JSONObject nextResult : allResults) {
            if (nextResult.containsKey(propertyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one query entry per distinct server across all projects, keeping the first project
     * seen for each server. Later projects that point at the same server are dropped, so their
     * environment and licence data are never used. A null list gives an empty list.
     */
    private static List<RemotingMetricsQueryData> excludeDuplicateServers(List<Project> projectList) {
        final List<RemotingMetricsQueryData> remotingMetricsQueryData = new ArrayList<RemotingMetricsQueryData>();
        if (projectList != null) {
            Set<String> urlsAdded = new HashSet<String>();
            for (Project nextProject : projectList) {
                List<RemoteServerConfiguration> servers = nextProject.getRemoteServersForSync();
                for (RemoteServerConfiguration nextServer : servers) {
                    // Servers without a URL are skipped before any conversion is tried.
                    if (nextServer.getUrl() == null)
                        continue;

                    try {
                        // A URL that fails conversion with MalformedURLException drops only that
                        // server; the loop goes on.
                        final boolean isDuplicate = isDuplicateServerUrl(nextServer.getUrl().toURL(), urlsAdded);
                        if (!isDuplicate) {
                            remotingMetricsQueryData.add(
                                    new RemotingMetricsQueryData(nextServer, nextProject)
                            );
                        }
                    } catch (MalformedURLException ignore) {
                        //skip URLs that are corrupt
                    }
                }
            }
        }
        return remotingMetricsQueryData;
    }

    private static boolean isDuplicateServerUrl(URL url, Set<String> urlsAdded) {
        // A null URL counts as a duplicate, so it is never queried.
        if (url == null) {
            return true;
        }
        // Only protocol, host and port identify a server; path and query are ignored. Protocol
        // http, host h, port 8080 and path /a give httph8080, as does the same URL with path /b,
        // so the second is a duplicate. URL.getPort returns -1 when no port is written, so an
        // explicit default port gives a different key from an omitted one.
        String normalizedUrl = url.getProtocol() + url.getHost() + url.getPort();

        // Set.add returns false when the key was already there, which is the duplicate case. The
        // same call records new keys for later servers.
        return !urlsAdded.add(normalizedUrl);
    }

    /**
     * Changes serverProps in place through amendStats before sending. Any exception while building
     * or handing over the message is wrapped in RemotingMetricsSendException. After hand-off,
     * failures reach only the global error callback and successes run the callbacks from
     * getMessagingCallbackProvider.
     */
    protected void sendMetrics(JSONObject serverProps, EnvironmentOptions environmentOptions, Map<String, Object> licensingProps, MetricsType msgType)
            throws RemotingMetricsSendException {
        try {
            log.debug("Got properties from server: " + serverProps.toString());

            // Only STATS messages carry sync-time figures and trigger the counter resets. The
            // IDENTIFY flag passed to the message is computed separately, so a STATS message goes
            // with it false.
            boolean isStatsEvent = MetricsType.STATS.equals(msgType);
            amendStats(serverProps, licensingProps, isStatsEvent, environmentOptions, projectListCallback);

            log.debug("Sending remote server stats: " + serverProps.toString());

            UserMetadata userMetadata = getUserMetadata(environmentOptions);
            JRebelMetadata jRebelMetadata = getJRebelMetadata();

            SDKLicenceInfoProvider licenceInfoProvider = new SDKLicenceInfoProvider() {
                @Override
                public Licensing.SDKLicenseInfo getLicenceInfo() {
                    return null;
                }
            };

            // The error callback only logs, so a failed delivery leaves the sync counters and
            // stored sync times in place for the next STATS attempt.
            MetricsBuilder.getInstance(
                    PreferencesWrapper.getInstance()
                            .getPrefs(),
                    userMetadata,
                    jRebelMetadata,
                    licenceInfoProvider,
                    MetricsStatisticsProvider.getInstance())
                    .addGlobalErrorCallback(new MessagingErrorCallback() {
                        @Override
                        public void callback(ReportMessage reportMessageWhichFailed, Exception originalException) {
                            log.trace("Error - sending remote server metrics failed.", originalException);
                        }
                    })
                    .build()
                    .sendCloudRemoteStatsMessage(
                            new CloudRemoteStatsMessage(
                                    serverProps,
                                    MetricsType.IDENTIFY.equals(msgType),
                                    userMetadata,
                                    jRebelMetadata
                            ),
                            getMessagingCallbackProvider(isStatsEvent).get()
                    );

            log.trace("Successfully queued");
        } catch (Exception e) {
            throw new RemotingMetricsSendException(e);
        }
    }

    /**
     * Order matters: the server's own guid is copied to remote-installation-guid first, because
     * licensingProps may carry a local guid that overwrites the guid key. The licence fields are
     * then reset from the current licence. Finally licensingProps and the provider map are
     * applied, and the later map wins on any shared key.
     */
    static void amendStats(JSONObject serverProps, Map<String, Object> licensingProps, boolean isStatsEvent, EnvironmentOptions environmentOptions, RemotingProjectListCallback projectListCallback) {
        serverProps.put("remote-installation-guid", serverProps.get("guid"));
        serverProps.put("stats.sent-by", "ide");

        replaceLicenseDataWithCurrent(serverProps);

        putProperties(serverProps, licensingProps, getPropertiesProvider(isStatsEvent, projectListCallback, environmentOptions).get());
    }

    /**
     * Licence identity reported by the server is always removed. email, organization, order-id and
     * uid are put back only from the last licensing status, and only when non-empty. license-type
     * and license-source are not restored here; they come from the licensing props applied
     * afterwards in amendStats.
     */
    private static void replaceLicenseDataWithCurrent(JSONObject serverProps) {
        //from remote server we get email, org
        serverProps.remove("email");
        serverProps.remove("organization");
        serverProps.remove("license-type");
        serverProps.remove("license-source");
        serverProps.remove("order-id");
        serverProps.remove("uid");
        LicensingStatus currentLicenseStatus = Watcher.getLastLicensingStatus();
        if (currentLicenseStatus != null && currentLicenseStatus.license != null) {
            Licensing.SDKLicenseInfo currentLicenseInfo = currentLicenseStatus.license;
            putIfNonEmpty(serverProps, "email", currentLicenseInfo.getEMail());
            putIfNonEmpty(serverProps, "organization", currentLicenseInfo.getLicenseeOrganization());
            putIfNonEmpty(serverProps, "order-id", currentLicenseInfo.getOrderId());
            putIfNonEmpty(serverProps, "uid", currentLicenseInfo.getUid());
        } else {
            // With no status or no licence, the removed keys simply stay absent.
            log.debug("couldn't get data from Watcher. latest={} ", currentLicenseStatus);
        }
    }

    /**
     * Each get call rebuilds the map from the current counters, timers and IDE state. The order of
     * the putAll calls settles key collisions, with the last source winning.
     */
    static AdditionalMetricsPropertiesProvider getPropertiesProvider(final boolean isStatsEvent, final RemotingProjectListCallback projectListCallback, final EnvironmentOptions environmentOptions) {
        return new AdditionalMetricsPropertiesProvider() {
            @Override
            public Map<String, Object> get() {
                Map<String, Object> props = new HashMap<String, Object>();
                props.putAll(new SyncCounter().getProps());
                // Adds the sync-time figures only when isStatsEvent is true.
                props.putAll(SyncTimer.getProps(isStatsEvent));
                props.putAll(getRemoteProjectStats(projectListCallback));
                props.putAll(getIdeProperties(environmentOptions));
                props.putAll(getRemotingStats(environmentOptions));
                return props;
            }
        };
    }

    private static Map<String, Object> getRemotingStats(EnvironmentOptions environmentOptions) {
        Map<String, Object> props = new HashMap<String, Object>();
        // Boolean.valueOf gives true only for the text true, in any case, so a missing property
        // gives false.
        props.put(
                EnvironmentOptions.Property.PROPERTY_SYNC_AUTOMATICALLY.metricsKey,
                Boolean.valueOf(environmentOptions.getProperty(EnvironmentOptions.Property.PROPERTY_SYNC_AUTOMATICALLY))
        );

        // Countable:
        props.put(
                MixPanelProperties.REMOTE_SERVERS_TOTAL,
                RemoteServerConfigurations.getInstance().getInstanceServers().size()
        );
        props.put(
                MixPanelProperties.REMOTE_SERVERS_ACTIVE,
                RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size()
        );

        // Each IDE module is counted once per flag, so a module with both features enabled adds to
        // both counts.
        int projectsWithRemoteServerSupport = 0;
        int projectsWithJRebelSupport = 0;
        List<IdeModule> modules = IdeInstance.getInstance().getModules();
        for (IdeModule module : modules) {
            if (module.isJRebelEnabled()) {
                projectsWithJRebelSupport++;
            }
            if (module.isRemoteServerSupportEnabled()) {
                projectsWithRemoteServerSupport++;
            }
        }
        log.trace("found " + projectsWithJRebelSupport + " JRebel modules");
        log.trace("found " + projectsWithRemoteServerSupport + " remote modules");
        props.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, projectsWithRemoteServerSupport);
        props.put("ide.projects-with-jrebel", projectsWithJRebelSupport);

        // Stats from RemoteStatsUtil are copied last, so they replace any key set above.
        for (Map.Entry<String, ?> e : RemoteStatsUtil.getStats(PreferencesWrapper.getInstance()).entrySet()) {
            props.put(e.getKey(), e.getValue());
        }

        return props;
    }

    /**
     * Returns three success callbacks that run after a message is delivered. They reset the
     * per-period sync count, clear the stored sync times and record that stats were sent. Each
     * acts only when isStatsEvent is true, so an IDENTIFY delivery changes no stored state.
     */
    static MessagingCallbackProvider getMessagingCallbackProvider(final boolean isStatsEvent) {
        return new MessagingCallbackProvider() {
            @Override
            public MessagingCallback[] get() {
                return new MessagingCallback[]{
                        new SyncCounter().getMessagingCallback(isStatsEvent),
                        SyncTimer.getMessagingCallback(isStatsEvent),
                        getMessagingCallback(isStatsEvent),
                };
            }
        };
    }

    /**
     * Records a delivered STATS message in preferences through RemoteStatsUtil; for other messages
     * it only logs.
     */
    private static MessagingCallback getMessagingCallback(final boolean isStatsEvent) {
        return new MessagingCallback() {
            @Override
            public void callback(ReportMessage reportMessageWhichSucceeded) {
                log.trace("Successfully sent. isStatsEvent: {}", isStatsEvent);
                if (isStatsEvent) {
                    RemoteStatsUtil.notifyStatsSentSuccessfully(PreferencesWrapper.getInstance().getPrefs());
                }
            }
        };
    }

    /**
     * Copies every property listed in IDE_PROPERTIES under its metricsKey, with the raw value
     * getProperty returns.
     */
    private static Map<String, Object> getIdeProperties(EnvironmentOptions environmentOptions) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (EnvironmentOptions.Property property : EnvironmentOptions.Property.IDE_PROPERTIES) {
            result.put(property.metricsKey, environmentOptions.getProperty(property));
        }
        return result;
    }

    /**
     * Maps are applied in argument order, so a later map overwrites keys from an earlier one and
     * from serverProps itself.
     */
    static void putProperties(JSONObject serverProps, Map<String, Object>... additionalProperties) {
        for (Map<String, Object> nextProps : additionalProperties) {
            serverProps.putAll(nextProps);
        }
    }

    /**
     * Reports how many projects have the EXPLICIT_INSTANCE server selection. Returns an empty map
     * when the client product is not ECLIPSE, or when there are no remoting projects and the total
     * sync count is 0.
     */
    private static Map<String, Object> getRemoteProjectStats(RemotingProjectListCallback projectListCallback) {
        if (!JRebelClientSettings.Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
            log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
            return Collections.emptyMap();
        }

        List<Project> allRemotingProjects = projectListCallback.getAllRemotingProjects();
        int syncCount = SyncCounter.getTotalSyncCount();
        if (allRemotingProjects.isEmpty() && syncCount == 0) {
            log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}", allRemotingProjects.size(), syncCount);
            return Collections.emptyMap();
        }

        RemoteServerConfigurations remoteServerConfigurations = RemoteServerConfigurations.getInstance();
        int explicitProjectCount = 0;

        for (Project project : allRemotingProjects) {
            RemoteServerConfigurations.ServerSelection serverSelection = remoteServerConfigurations.getServerSelection(project.getIdeModule());
            if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
                explicitProjectCount++;
            }
        }

        log.trace("Explicit projects: {}, SyncCount: {}", explicitProjectCount, syncCount);

        Map<String, Object> result = new HashMap<String, Object>();
        // The count is added even when it is 0, as long as some sync has happened. With no
        // explicit projects and 5 total syncs, the key is present with value 0; with both at 0 the
        // key is left out.
        if (explicitProjectCount > 0 || syncCount > 0) {
            result.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitProjectCount);
        }

        return result;
    }

    /**
     * Per-server snapshot taken on the caller's thread when the query is planned. It holds the
     * server to query plus the environment options and licence properties of the first project
     * that referenced it.
     */
    private static class RemotingMetricsQueryData {
        RemoteServerConfiguration server;
        EnvironmentOptions environmentOptions;
        Map<String, Object> licenseProps;

        public RemotingMetricsQueryData(RemoteServerConfiguration server, Project project) {
            this.server = server;
            this.environmentOptions = project.getEnvironmentOptions();
            this.licenseProps = extractLicenseInfo(project);
        }

        /**
         * Prefers the last licensing info from Watcher, copying only non-null guid, license-source
         * and license-type. Only when that yields nothing does it fall back to the project's
         * additional headers, where each value is put even if the header is missing.
         * license-remoting is always set to true.
         */
        private Map<String, Object> extractLicenseInfo(Project project) {
            Map<String, Object> props = new HashMap<String, Object>();

            Licensing.SDKLicenseInfo lastInfo = Watcher.getLastLicensingInfo();
            if (lastInfo != null) {
                Map<String, String> mapProps = new HashMap<String, String>();
                mapProps.put("guid", lastInfo.getGuid());
                mapProps.put("license-source", lastInfo.getSourceAsString());
                mapProps.put("license-type", lastInfo.getTypeAsString());

                for (Map.Entry<String, String> e : mapProps.entrySet()) {
                    if (e.getValue() != null) {
                        props.put(e.getKey(), e.getValue());
                    }
                }
            }

            // Example: if Watcher has info but all three getters return null, props is still empty
            // here, so the header fallback is used.
            if (props.isEmpty()) {
                Map<String, String> headers = project.getAdditionalHeaders();
                if (headers != null) {
                    props.put("guid", headers.get("x-rebel-inst-id"));
                    props.put("license-source", headers.get("x-rebel-rl-source"));
                    props.put("license-type", headers.get("x-rebel-rl-type"));
                }
            }

            props.put("license-remoting", true);

            return props;
        }
    }

    /**
     * The user name comes from the rebel.user system property, or from user.name when that is
     * unset.
     */
    private UserMetadata getUserMetadata(EnvironmentOptions environmentOptions) {
        return new UserMetadata(
                System.getProperty("rebel.user", System.getProperty("user.name")),
                environmentOptions.getProperty(EnvironmentOptions.Property.PROPERTY_IDE),
                environmentOptions.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PRODUCT),
                environmentOptions.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_VERSION),
                environmentOptions.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION)
        );
    }

    private JRebelMetadata getJRebelMetadata() {
        return new JRebelMetadata();
    }

    /**
     * Runs the check every 60 minutes, first after 10 minutes, or after 1 with TEST_FAST_STATS.
     * The day-long gate in isTimeForNextStatsMessage limits actual STATS sends to one per day.
     */
    private void scheduleDailyStatsMessageTask() {
        Runnable sendDailyStatsMessageTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null callback turns every run into a no-op.
                    if (projectListCallback == null || !isTimeForNextStatsMessage()) {
                        return;
                    }
                    List<Project> projects = projectListCallback.getAllRemotingProjects();
                    queryRemoteServersAndForwardMetrics(projects, MetricsType.STATS);
                } catch (Throwable t) {
                    // An exception thrown from a fixed-rate task would cancel all later runs, so
                    // every error is logged here instead.
                    log.warn(t); // keep the scheduled task running
                }
            }

            // Runs only on the single executor thread, so reads and updates of the shared
            // timestamp do not race here. The gate moves forward before the send is tried, so a
            // day is used up even if reporting is disabled or no server answers. Example: the
            // check at minute 10 sees 0, passes and sets the next allowed time to now plus
            // 86,400,000 ms. The next 23 hourly checks fail, and the one at minute 1450 passes.
            private boolean isTimeForNextStatsMessage() {
                long now = System.currentTimeMillis();
                if (now >= nextStatsMsgAllowedAt) {
                    // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before it is widened
                    // to long.
                    final long ONE_DAY = 24 * 60 * 60 * 1000;

                    nextStatsMsgAllowedAt = now + ONE_DAY;
                    return true;
                }

                return false;
            }
        };

        executorService.scheduleAtFixedRate(sendDailyStatsMessageTask, TEST_FAST_STATS ? 1 : 10, 60, TimeUnit.MINUTES);
    }

    /**
     * Keeps individual sync durations in RemoteSyncStatsStore between STATS messages and
     * summarises them when one is sent. The store is cleared only after a STATS message is
     * delivered.
     */
    public static class SyncTimer {

        public static void storeSyncTime(long synchronizationTimeMillis) {
            RemoteSyncStatsStore.getInstance().storeSynctime(synchronizationTimeMillis);
        }

        private static Map<String, Object> getProps(boolean isStatsMessage) {
            Map<String, Object> props = new HashMap<String, Object>();

            if (!isStatsMessage) {
                return props;
            }

            List<Long> values = RemoteSyncStatsStore.getInstance().getSyncTimes();

            // With no recorded syncs, the three keys are left out rather than sent as zero.
            if (values.isEmpty()) {
                log.info("No synchronizations since last stats, skipping sending sync time stats");
            } else {
                // Each figure is computed in milliseconds, passed through MathsUtil.roundTo100 and
                // divided by 1000 to report seconds.
                double meanInMillis = MathsUtil.getMean(values);
                double meanInSeconds = MathsUtil.roundTo100(meanInMillis) / 1000d;
                props.put(MixPanelProperties.REMOTE_SYNC_TIME_MEAN, meanInSeconds);

                double medianInMillis = MathsUtil.getMedian(values);
                double medianInSeconds = MathsUtil.roundTo100(medianInMillis) / 1000d;
                props.put(MixPanelProperties.REMOTE_SYNC_TIME_MEDIAN, medianInSeconds);

                double stdDevInMillis = MathsUtil.getStdDev(values);
                double stdDevInSeconds = MathsUtil.roundTo100(stdDevInMillis) / 1000d;
                props.put(MixPanelProperties.REMOTE_SYNC_TIME_STD_DEV, stdDevInSeconds);

                log.trace("Sending mean {} ({}), median {} ({}), stdDev {} ({})", meanInSeconds, meanInMillis, medianInSeconds, medianInMillis, stdDevInSeconds, stdDevInMillis);
            }

            return props;
        }

        private static MessagingCallback getMessagingCallback(final boolean isStatsMessage) {
            return new MessagingCallback() {
                @Override
                public void callback(ReportMessage reportMessageWhichSucceeded) {
                    log.trace("Successfully sent");
                    if (isStatsMessage) {
                        RemoteSyncStatsStore.getInstance().cleanStats();
                    }
                }
            };
        }
    }

    /**
     * Counts syncs in preferences. sync-count covers one stats period and is reset after a STATS
     * delivery, sync-count-total only grows, and last-sync-time holds the epoch milliseconds of
     * the latest sync.
     */
    public static class SyncCounter {
        public static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
        public static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
        public static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

        private SyncCounter() {
        }

        private Map<String, Object> getProps() {
            Map<String, Object> props = new HashMap<String, Object>();
            PreferencesWrapper preferences = PreferencesWrapper.getInstance();

            props.put(MixPanelProperties.REMOTE_SYNC_COUNT_TOTAL, preferences.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue());

            props.put(MixPanelProperties.REMOTE_SYNC_COUNT, preferences.getIntegerPref(PREF_SYNC_COUNT, 0).getValue());

            Long lastSyncTime = preferences.getLongPref(PREF_LAST_SYNC_TIME, 0L).getValue();
            // A stored 0 means no sync was recorded, so the date key is left out.
            if (lastSyncTime > 0) {
                props.put(MixPanelProperties.REMOTE_LAST_SYNC_TIME, MetricsUtil.toMixPanelDateFormat(lastSyncTime));
            } else {
                log.trace("last-sync-time is unavailable");
            }

            return props;
        }

        private MessagingCallback getMessagingCallback(final boolean isStatsMessage) {
            return new MessagingCallback() {
                @Override
                public void callback(ReportMessage reportMessageWhichSucceeded) {
                    log.trace("Successfully sent");
                    if (isStatsMessage) {
                        // Only the per-period count is reset; the total and the last sync time are
                        // kept.
                        PreferencesWrapper.getInstance().getIntegerPref(PREF_SYNC_COUNT, 0).setValue(0);
                    }
                }
            };
        }

        /**
         * Called once per completed sync, it bumps both counters and stamps the current time.
         */
        public static void increaseSyncCount() {
            PreferencesWrapper preferences = PreferencesWrapper.getInstance();
            preferences.getIntegerPref(PREF_SYNC_COUNT, 0).increment();
            preferences.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).increment();
            preferences.getLongPref(PREF_LAST_SYNC_TIME, 0L).setValue(System.currentTimeMillis());
        }

        private static int getTotalSyncCount() {
            PreferencesWrapper preferences = PreferencesWrapper.getInstance();
            return preferences.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue();
        }

    }

    /**
     * Outgoing metrics keys shared by the property providers and the flag merge.
     */
    protected interface MixPanelProperties {
        String REMOTE_LAST_SYNC_TIME = "remote.last-sync-time";
        String REMOTE_SERVERS_TOTAL = "remote.servers-total";
        String REMOTE_SERVERS_ACTIVE = "remote.servers-active";
        String REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
        String REMOTE_SYNC_COUNT = "remote.sync-count";
        String REMOTE_SYNC_TIME_MEAN = "remote.sync-time.mean";
        String REMOTE_SYNC_TIME_STD_DEV = "remote.sync-time.std-dev";
        String REMOTE_SYNC_TIME_MEDIAN = "remote.sync-time.median";

        String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
        String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";
        String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
        String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
    }

    /**
     * Stops new work and waits up to 3 seconds for queued tasks. After shutdown the hourly stats
     * task does not run again and later queries are rejected by the executor. The instance field
     * stays set, so init still refuses a second call.
     */
    public void stop() {
        executorService.shutdown();
        try {
            executorService.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Skips null and empty strings, so absent licence fields stay absent rather than blank.
     */
    private static void putIfNonEmpty(JSONObject serverProps, String key, String value) {
        if (value != null && value.length() != 0) {
            serverProps.put(key, value);
        }
    }
}
