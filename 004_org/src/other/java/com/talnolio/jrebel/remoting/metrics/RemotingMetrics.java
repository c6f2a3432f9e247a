/*
 * Collects statistics from remote servers and forwards them as reporting messages. init creates a
 * single instance, which owns a single-threaded scheduled executor; every server query runs on
 * that executor, so queries and the hourly stats check never overlap. For a list of projects,
 * remote URLs are deduplicated by protocol, host and port. The servers are then tried in order
 * until one answers with JSON and its metrics are sent; each failure is logged at debug level and
 * the next server is tried. Construction sends an identify message for the configured projects at
 * once, and a periodic task sends stats at most once per day.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.EnvironmentOptions.Property;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.log.LoggerDebugLevelFilter;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

import static com.talnolio.jrebel.remoting.EnvironmentOptions.Property.PROPERTY_IDE;
import static com.talnolio.jrebel.remoting.EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION;
import static com.talnolio.jrebel.remoting.EnvironmentOptions.Property.PROPERTY_IDE_PRODUCT;
import static com.talnolio.jrebel.remoting.EnvironmentOptions.Property.PROPERTY_IDE_VERSION;
import static com.talnolio.jrebel.remoting.EnvironmentOptions.Property.PROPERTY_REBEL_CONFIG_DIR;
import static com.talnolio.jrebel.remoting.EnvironmentOptions.Property.PROPERTY_REBEL_USER;

public class RemotingMetrics {

    private final ScheduledExecutorService executorService;
    private final RemotingProjectListCallback projectListCallback;
    /**
     * Earliest wall-clock time, in milliseconds, at which the next daily stats message may go out.
     * The starting value of 0 lets the first check pass. The field is static, so the whole class
     * shares it.
     */
    private static volatile long nextStatsMsgAllowedAt = 0L;

    /**
     * Only init sets this, and nothing here clears it. stop shuts down the executor but leaves
     * this reference in place.
     */
    private static RemotingMetrics instance = null;

    /**
     * The order matters here: the executor must exist before the daily task is scheduled and
     * before the first identify query is submitted to it.
     */
    private RemotingMetrics(List<Project> configuredProjects, RemotingProjectListCallback projectListCallback) {
        this.projectListCallback = projectListCallback;
        executorService = Executors.newSingleThreadScheduledExecutor();
        scheduleDailyStatsMessageTask();
        queryRemoteServersAndForwardMetrics(configuredProjects, MetricsType.IDENTIFY);
    }

    /**
     * A second call throws IllegalStateException, so there is at most one instance and one
     * executor.
     */
    public static synchronized RemotingMetrics init(List<Project> configuredProjects, RemotingProjectListCallback projectListCallback) {
        if (instance == null) {
            instance = new RemotingMetrics(configuredProjects, projectListCallback);
            return instance;
        } else {
            throw new IllegalStateException("RemotingMetrics has already been initialized.");
        }
    }

    /**
     * Return the initialized instance or null if there is no instance.
     * (null only when init has not been called)
     */
    public static RemotingMetrics getInstanceOrNull() {
        return instance;
    }

    /**
     * Deduplication happens on the calling thread; the network work is queued on the executor and
     * this method returns at once. Example: if projects A and B both point at the same host and
     * port, only one query entry is built, using A's settings. Only the first server that succeeds
     * is used, and if every server fails nothing is sent.
     */
    public void queryRemoteServersAndForwardMetrics(List<Project> projects, final MetricsType msgType) {
        final List<RemotingMetricsQueryData> remotingMetricsQueryData = excludeDuplicateServers(projects);
        Runnable queryServerRunnable = new Runnable() {
            @Override
            public void run() {
                for (RemotingMetricsQueryData queryData : remotingMetricsQueryData) {
                    boolean success = queryRemoteServerAndForwardMetrics(
                            queryData.url,
                            queryData.username,
                            queryData.password,
                            queryData.environmentOptions,
                            queryData.licenseProps,
                            queryData.log,
                            msgType);
                    if (success) {
                        break; // no need to try to query metrics on other servers
                    }
                }
            }
        };
        executorService.submit(queryServerRunnable);
    }

    /**
     * Builds one query entry per distinct server, in project order; within each project the single
     * remote URL comes before the URL array. A null project list gives an empty result. The set of
     * seen servers covers all projects, so a server shared by two projects is queried with the
     * first project's credentials and options.
     */
    private List<RemotingMetricsQueryData> excludeDuplicateServers(List<Project> projects) {
        List<RemotingMetricsQueryData> remotingMetricsQueryData = new ArrayList<>();
        if (projects != null) {
            Set<String> remoteServers = new HashSet<>();
            for (Project project : projects) {
                List<URL> urls = new ArrayList<>();
                if (project.getRemoteUrl() != null) {
                    urls.add(project.getRemoteUrl());
                }
                if (project.getRemoteUrls() != null) {
                    urls.addAll(Arrays.asList(project.getRemoteUrls()));
                }
                for (URL url : urls) {
                    if (!isDuplicateServerUrl(url, remoteServers)) {
                        remotingMetricsQueryData.add(new RemotingMetricsQueryData(url, project));
                    }
                }
            }
        }
        return remotingMetricsQueryData;
    }

    private boolean isDuplicateServerUrl(URL url, Set<String> remoteServers) {
        if (url == null) {
            return true;
        }
        String remoteServerIdentifier = url.getProtocol() + url.getHost() + url.getPort();
        return !remoteServers.add(remoteServerIdentifier);
    }

    /**
     * @return true on success, false on any error so that another server may be tried
     */
    private boolean queryRemoteServerAndForwardMetrics(URL url,
                                                       String username,
                                                       String password,
                                                       EnvironmentOptions environmentOptions,
                                                       Map<String, String> licenseProps,
                                                       LoggerDebugLevelFilter log,
                                                       MetricsType msgType) {
        // Every Throwable is caught here, so one failing server cannot stop the loop over the
        // remaining servers.
        try {
            JSONObject remoteProps = queryRemoteServer(url, username, password, environmentOptions, log);
            sendMetrics(remoteProps, environmentOptions, licenseProps, msgType, log);
            return true;
        } catch (RemotingMetricsQueryException e) {
            // toString is used because it adds the parsed response body whenever an HTTP status
            // was recorded.
            log.debug("Error - quering remote server metrics failed: " + e.toString());
        } catch (RemotingMetricsSendException e) {
            // getMessage gives only the cause's class and message, which the Throwable(cause)
            // constructor sets; it does not give the stack trace that toString would add.
            log.debug("Error - forwarding remote server metrics failed: " + e.getMessage());
        } catch (Throwable e) {
            log.debug("Got unexpected error");
            log.debug(getStackTraceAsString(e));
        }
        return false;
    }

    /**
     * Sends a POST with the x-rebel-stats header. The response must carry an x-rebel-response
     * header with the value OK, and its body is decoded with IoUtil.decodeGzip and parsed as a
     * JSON object. A missing header, an HTTP 4xx or 5xx status, a header value other than OK, an
     * IO error or unparseable JSON each become a RemotingMetricsQueryException.
     */
    private JSONObject queryRemoteServer(URL url,
                                         String username,
                                         String password,
                                         EnvironmentOptions environmentOptions,
                                         LoggerDebugLevelFilter log) throws RemotingMetricsQueryException {
        String jsonStr = null;
        Map<String, String> requestProps = new HashMap<>();
        requestProps.put("x-rebel-stats", "true"); // request stats from the remote server
        HttpClientHelper httpClient = new HttpClientHelper(url, username, password, environmentOptions.getProxySettings(url));
        HttpEntity entity = null;
        try {
            HttpResponse response = httpClient.makePostRequest(requestProps);
            entity = response.getEntity();
            Header header = response.getFirstHeader("x-rebel-response");
            if (header == null) {
                throw new RemotingMetricsQueryException("x-rebel-response header not found in server response.");
            }
            int httpStatusCode = response.getStatusLine().getStatusCode();

            // Either condition alone is enough to fail: a 200 with a header value other than OK
            // fails, and so does a 500 with OK. Any body is read first so that the exception's
            // toString can show it.
            if ((httpStatusCode >= 400 && httpStatusCode < 600) || !"OK".equals(header.getValue())) {
                String entityBody = null;
                if (entity != null) {
                    entityBody = entityToDecodedString(entity, log);
                }
                throw new RemotingMetricsQueryException(httpStatusCode, header.getValue(), entityBody);
            }
            // A JSON array or scalar body makes the cast throw ClassCastException, which is not
            // caught here and ends up in the caller's Throwable handler.
            jsonStr = entityToDecodedString(entity, log);
            return (JSONObject) JSONValue.parseWithException(jsonStr);
        } catch (RemotingException e) {
            throw new RemotingMetricsQueryException(e);
        } catch (IOException e) {
            throw new RemotingMetricsQueryException(e);
        } catch (ParseException e) {
            log.debug("Warn - cannot parse '" + jsonStr + "'");
            throw new RemotingMetricsQueryException(e);
        } finally {
            if (entity != null) {
                try {
                    EntityUtils.consume(entity);
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads the whole entity into memory, logs its size and decodes the bytes with
     * IoUtil.decodeGzip. The result is turned into a String using the platform default charset.
     */
    private String entityToDecodedString(HttpEntity entity, LoggerDebugLevelFilter log) {
        if (entity == null) {
            return null;
        }
        try {
            byte[] rawContent = EntityUtils.toByteArray(entity);
            if (rawContent == null) {
                return null;
            }
            log.debug("content length " + rawContent.length);
            return new String(IoUtil.decodeGzip(rawContent));
        } catch (IOException e) {
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
        }
    }

    /**
     * Adds remote-installation-guid, then the IDE properties and the license properties, and sends
     * everything as one cloud remote stats message. The identify flag is true only for
     * MetricsType.IDENTIFY. Any exception during building or sending is wrapped so that the caller
     * treats it as a send failure, while the error callback only logs.
     */
    private void sendMetrics(JSONObject remoteProps,
                             final EnvironmentOptions environmentOptions,
                             Map<String, String> licenseProps,
                             final MetricsType type,
                             final LoggerDebugLevelFilter log)
            throws RemotingMetricsSendException {
        try {
            log.debug("Got properties from server: " + remoteProps.toString());

            // This copy is made before addIdeProperties because the license map may carry its own
            // guid key, which would then replace the server's value under guid.
            remoteProps.put("remote-installation-guid", remoteProps.get("guid"));
            addIdeProperties(remoteProps, environmentOptions, licenseProps);
            log.debug("Sending remote server stats: " + remoteProps.toString());
            UserMetadata userMetadata = getUserMetadata(environmentOptions);
            JRebelMetadata jrebelMetadata = getJRebelMetadata();
            MetricsBuilder metricsBuilder = MetricsBuilder.getInstance(getPreferences(environmentOptions), userMetadata, jrebelMetadata);
            metricsBuilder.addGlobalErrorCallback(new MessagingErrorCallback() {
                public void callback(ReportMessage message, Exception exception) {
                    log.debug("Error - sending remote server metrics failed.");
                    log.debug(getStackTraceAsString(exception));
                }
            }).build().sendCloudRemoteStatsMessage(
                    new CloudRemoteStatsMessage(remoteProps, MetricsType.IDENTIFY.equals(type), userMetadata, jrebelMetadata));
            log.debug("Successfully sent");
        } catch (Exception e) {
            throw new RemotingMetricsSendException(e);
        }
    }

    /**
     * License entries are put last, so when keys clash they replace both the IDE values and the
     * values that came from the server.
     */
    private void addIdeProperties(JSONObject remoteProps,
                                  EnvironmentOptions environmentOptions,
                                  Map<String, String> licenseProps) {
        // Each IDE property is written even when its value is null.
        for (Property ideProp : Property.IDE_PROPERTIES) {
            remoteProps.put(ideProp.metricsKey, environmentOptions.getProperty(ideProp));
        }
        remoteProps.putAll(licenseProps);
    }

    private UserMetadata getUserMetadata(EnvironmentOptions environmentOptions) {
        return new UserMetadata(environmentOptions.getProperty(PROPERTY_REBEL_USER), environmentOptions
                .getProperty(PROPERTY_IDE), environmentOptions.getProperty(PROPERTY_IDE_PRODUCT), environmentOptions
                .getProperty(PROPERTY_IDE_VERSION), environmentOptions.getProperty(PROPERTY_IDE_PLUGIN_VERSION));
    }

    private JRebelMetadata getJRebelMetadata() {
        return new JRebelMetadata(null, null);
    }

    /**
     * new File(null) throws NullPointerException, and sendMetrics turns that into a send failure.
     */
    private Preferences getPreferences(EnvironmentOptions environmentOptions) {
        String configDirStr = environmentOptions.getProperty(PROPERTY_REBEL_CONFIG_DIR);
        return PreferencesFactory.getInstance(new File(configDirStr));
    }

    /**
     * The task first runs 10 minutes after start and then every 60 minutes, but the time gate lets
     * it send at most once per 24 hours. If the first send happens at minute 10, the next one
     * happens at the first hourly check at or after minute 1450 (10 + 24*60).
     */
    private void scheduleDailyStatsMessageTask() {
        Runnable statsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a callback there is no way to find the projects, so the daily stats
                    // are skipped entirely.
                    if (projectListCallback == null) {
                        return;
                    }
                    if (!isTimeForNextStatsMessage()) {
                        return;
                    }

                    // The query is submitted back onto the same single-threaded executor, so it
                    // runs only after this task returns.
                    List<Project> allRemotingProjects = projectListCallback.getAllRemotingProjects();
                    queryRemoteServersAndForwardMetrics(allRemotingProjects, MetricsType.STATS);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            /**
             * Returns true only for the first call during a day.
             */
            private boolean isTimeForNextStatsMessage() {
                long currentTimeMs = System.currentTimeMillis();
                if (currentTimeMs >= nextStatsMsgAllowedAt) {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int, so the product
                    // does not overflow before it is added to the long.
                    nextStatsMsgAllowedAt = currentTimeMs + 24 * 60 * 60 * 1000;
                    return true;
                }
                return false;
            }
        };
        executorService.scheduleAtFixedRate(statsRunnable, 10, 60, TimeUnit.MINUTES);
    }

    /**
     * Holds everything needed to query one server, captured on the calling thread before the
     * executor task runs.
     */
    private static class RemotingMetricsQueryData {
        URL url;
        String username;
        String password;
        EnvironmentOptions environmentOptions;
        LoggerDebugLevelFilter log;
        Map<String, String> licenseProps;

        public RemotingMetricsQueryData(URL url, Project project) {
            this.url = url;
            // Credentials always come from the project's single remote server, even when url came
            // from the project's URL array.
            this.username = project.getSingleRemoteServer().getHttpBasicAuthenticationUser();
            this.password = project.getSingleRemoteServer().getHttpBasicAuthenticationPassword();
            this.environmentOptions = project.getEnvironmentOptions();
            // The logger is captured now, so a Logger installed later through setInstance does not
            // affect queries that are already queued.
            this.log = new LoggerDebugLevelFilter(Logger.getInstance());
            this.licenseProps = extractLicenseInfo(project);
        }

        /**
         * Only non-null license properties are kept. The header values are used only when there
         * are none, and those header lookups may store null values. license-remoting is always
         * added last, so the result is never empty.
         */
        private Map<String, String> extractLicenseInfo(Project project) {
            Map<String, String> licenseProps = new HashMap<>();
            EnvironmentOptions envOptions = project.getEnvironmentOptions();
            for (Property licenseProp : Property.LICENSE_PROPERTIES) {
                String licensePropertyValue = envOptions.getProperty(licenseProp);
                if (licensePropertyValue != null) {
                    licenseProps.put(licenseProp.metricsKey, licensePropertyValue);
                }
            }
            if (licenseProps.isEmpty()) {
                // Fall back to the license information sent in the request headers.
                Map<String,String> additionalHeaders = project.getAdditionalHeaders();
                if (additionalHeaders != null) {
                    licenseProps.put("guid", additionalHeaders.get("x-rebel-inst-id"));
                    licenseProps.put("license-source", additionalHeaders.get("x-rebel-rl-source"));
                    licenseProps.put("license-type", additionalHeaders.get("x-rebel-rl-type"));
                }
            }
            licenseProps.put("license-remoting", "true");
            return licenseProps;
        }
    }

    /**
     * Gives queued and running work up to 3 seconds to finish; by default, periodic runs stop
     * after shutdown. The instance stays registered, so a later init call throws.
     */
    public void stop() {
        executorService.shutdown();
        try {
            executorService.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Turns the full stack trace into a string for debug logging. A null throwable gives a fixed
     * placeholder instead of an exception.
     */
    private static String getStackTraceAsString(Throwable throwable) {
        if (throwable == null) {
            return "Cannot get stacktrace from null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
