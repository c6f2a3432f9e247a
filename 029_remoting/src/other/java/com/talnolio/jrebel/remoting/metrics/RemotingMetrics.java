/*
 * Collects usage statistics from the remote servers configured for projects and forwards them
 * through MetricsBuilder. init creates the one instance, which owns a single-thread scheduler: it
 * queues an IDENTIFY round for the given projects at once and, from ten minutes on, checks hourly
 * whether a daily STATS round is due. A round deduplicates servers by protocol, host and port,
 * POSTs to each, merges two flag properties across the JSON answers into the first successful one,
 * adds IDE, license and sync-counter properties, and sends it. All HTTP work runs on the executor
 * thread, and failures are only logged.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.c;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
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
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemotingMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);
  private final RemotingProjectListCallback projectListCallback;

  /**
   * Zero lets the first hourly check pass; volatile so the value written by one run is seen by the
   * next.
   */
  private static volatile long nextStatsMsgAllowedAt = 0L;
  /**
   * Written once by init under the class lock, then read unsynchronized by getInstance and
   * getInstanceOrNull.
   */
  private static RemotingMetrics instance;

  /**
   * A single thread, so query rounds and the hourly check never overlap and servers are never
   * queried concurrently.
   */
  private final ScheduledExecutorService executorService;

  private RemotingMetrics(List<Project> projects, RemotingProjectListCallback projectListCallback) {
    this.projectListCallback = projectListCallback;
    // The executor must exist before the next two calls, since both hand tasks to it.
    executorService = Executors.newSingleThreadScheduledExecutor();
    scheduleDailyStatsMessageTask();
    queryRemoteServersAndForwardMetrics(projects, MetricsType.IDENTIFY);
  }

  /**
   * A second call throws IllegalStateException instead of replacing the instance, so the first
   * instance's executor and schedule stay the only ones.
   */
  public static synchronized RemotingMetrics init(List<Project> projects, RemotingProjectListCallback projectListCallback) {
    if (instance == null) {
      instance = new RemotingMetrics(projects, projectListCallback);
      return instance;
    }
    throw new IllegalStateException("RemotingMetrics has already been initialized.");
  }

  @Nullable
  public static RemotingMetrics getInstance() {
    return instance;
  }

  @Deprecated
  @Nullable
  public static RemotingMetrics getInstanceOrNull() {
    return instance;
  }

  public void queryRemoteServersAndForwardMetrics(List<Project> projects, final MetricsType msgType) {
    // first check if metrics reporting is disabled
    if (!JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
      log.trace("queryRemoteServersAndForwardMetrics() skipped");
      return;
    }

    // The reporting setting is read on each call, so turning it off also stops the daily rounds
    // before any server is contacted; projects must not be null here because size() is called on
    // it.
    log.trace("queryRemoteServersAndForwardMetrics() projectCount {}", projects.size());

    // Deduplication runs on the caller's thread; only the HTTP queries and the send run on the
    // executor.
    final List<RemotingMetricsQueryData> remotingMetricsQueryData = excludeDuplicateServers(projects);
    log.trace("serverCount without duplicates {}", remotingMetricsQueryData.size());

    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {

          JSONObject firstResponse = null;
          RemotingMetricsQueryData dataForFirstResponse = null;

          final ArrayList<JSONObject> responses = new ArrayList<JSONObject>();

          // Servers are queried one after another; a failing one is logged and skipped, so one
          // unreachable server does not stop the rest.
          for (RemotingMetricsQueryData principal : remotingMetricsQueryData) {
              try {
                  final JSONObject response = queryRemoteServer(principal.url, principal.username, principal.password, principal.environmentOptions);

                  responses.add(response);

                  // The first successful response, in project and server order, becomes the
                  // report, and its query data supplies the environment options and license
                  // properties used to send it.
                  if (firstResponse == null) {
                      firstResponse = response;
                      dataForFirstResponse = principal;
                  }
              } catch (RemotingMetricsQueryException e) {
                  log.trace("Error - quering remote server metrics failed: " + e.toString());
              }
          }

          log.trace("got results from {} servers", responses.size());

          // Every query failed or there were no servers, so nothing is sent.
          if(firstResponse == null || dataForFirstResponse == null) {
              return;
          }

          // Only these two flags draw on the other responses; every other value comes from the
          // first response alone.
          mergeProperty(responses, firstResponse, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER);
          mergeProperty(responses, firstResponse, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT);

          //try to send stats
          try {
            sendMetrics(firstResponse, dataForFirstResponse.environmentOptions, dataForFirstResponse.licenseProps, msgType);
          } catch (RemotingMetricsSendException e) {
            log.trace("Error - forwarding remote server metrics failed: " + e.getMessage());
          }
        } catch (Throwable e) {
          // submit would store an escaping exception in a discarded Future, so it is caught here
          // to make it visible in the trace log.
          log.trace("Got unexpected error");
          log.trace(getStackTraceAsString(e));
        }
      }
    };

    executorService.submit(task);
  }

  private static void mergeProperty(ArrayList<JSONObject> responses, JSONObject firstResponse, String propName) {
    // Example: if the first response lacks the key, a second has false and a third true, the first
    // gets true; if no response has the key, the first is left without it rather than getting
    // false.
    if(isPropertyPresentOnAnyResult(responses, propName)) {
      firstResponse.put(propName, isBooleanPropertyTrueOnAnyResult(responses, propName));
    }
  }

  static boolean isBooleanPropertyTrueOnAnyResult(ArrayList<JSONObject> responses, String propName) {
    boolean result = false;
    for(JSONObject response : responses) {
      // A null or missing value counts as false; a present value must be a Boolean for this cast.
      Boolean propValue = (Boolean) response.get(propName);
      if(propValue != null) {
        result = result || propValue;
      }
    }
    return result;
  }

  static boolean isPropertyPresentOnAnyResult(ArrayList<JSONObject> responses, String propName) {
    for(JSONObject response : responses) {
      if(response.containsKey(propName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Projects are visited in list order and a server already seen, even under another project, is
   * dropped, so the first project naming a server supplies its credentials, environment options
   * and license data; servers without a URL, or whose URI cannot become a URL, are skipped.
   */
  private List<RemotingMetricsQueryData> excludeDuplicateServers(List<Project> projects) {
    List<RemotingMetricsQueryData> result = new ArrayList<RemotingMetricsQueryData>();
    if (projects != null) {
      //prepare actual projects/servers, avoid duplicates
      Set<String> usedServers = new HashSet<String>();
      for (Project project : projects) {
        List<RemoteServerConfiguration> serversForProject = project.getRemoteServersForSync();
        for (RemoteServerConfiguration serverForProject : serversForProject) {
          if (serverForProject.getUrl() == null) {
            continue;
          }
          try {
            URL url = serverForProject.getUrl().toURL();
            if (!isDuplicateServerUrl(url, usedServers)) {
              result.add(new RemotingMetricsQueryData(serverForProject, url, project));
            }
          } catch (MalformedURLException e) {
            continue;
          }
        }
      }
    }
    return result;
  }

  private boolean isDuplicateServerUrl(URL url, Set<String> usedServers) {
    if (url == null) {
      return true;
    }
    // The key joins protocol, host and port, so two URLs differing only in path or credentials are
    // one server; getPort() gives -1 when no port is written, so the same host with an implicit
    // and an explicit default port counts twice.
    return !usedServers.add(url.getProtocol() + url.getHost() + url.getPort());
  }

  private JSONObject queryRemoteServer(
    URL url,
    String username,
    String password,
    EnvironmentOptions environmentOptions
  ) throws RemotingMetricsQueryException {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-stats", "true");
    HttpClientHelper helper = new HttpClientHelper(url, username, password, environmentOptions.getProxySettings(url));
    HttpEntity entity = null;
    JSONObject result = null;
    String entityContentAsString = null;
    try {
      HttpResponse response = helper.makePostRequest(headers);
      entity = response.getEntity();
      Header rebelHeader = response.getFirstHeader("x-rebel-response");
      // A response lacking the x-rebel-response header fails before its status is even looked at.
      if (rebelHeader == null) {
        throw new RemotingMetricsQueryException("x-rebel-response header not found in server response.");
      }

      int statusCode = response.getStatusLine().getStatusCode();
      // Any status outside 400–599, such as 200 or 302, passes here, but the body is parsed only
      // if the header also reads OK; otherwise the status, header value and body go into the
      // exception.
      if(statusCode < 400 || statusCode >= 600) {  // no client or server error
        if ("OK".equals(rebelHeader.getValue())) {
          // ok --> parse json
          entityContentAsString = entityToDecodedString(entity);
          // The body first passes through entityToDecodedString, which runs it through
          // IoUtil.decodeGzip.
          result = (JSONObject) JSONValue.parseWithException(entityContentAsString);
        } else {
          // error reported over rebel http header
          throw new RemotingMetricsQueryException(statusCode, rebelHeader.getValue(), entity == null ? null : entityToDecodedString(entity));
        }
      } else {
        // server/proxy error
        throw new RemotingMetricsQueryException(statusCode, rebelHeader.getValue(), entity == null ? null : entityToDecodedString(entity));
      }
    } catch (RemotingException e) {
      // RemotingException is unchecked and can come from the helper or from entityToDecodedString,
      // so each failure leaves as a RemotingMetricsQueryException and the caller's single catch
      // covers it.
      throw new RemotingMetricsQueryException(e);
    } catch (IOException e) {
      throw new RemotingMetricsQueryException(e);
    } catch (ParseException e) {
      log.trace("Warn - cannot parse '" + entityContentAsString + "'");
      throw new RemotingMetricsQueryException(e);
    }
    finally {
      // must free resources
      if (entity != null) {
        try {
          // Runs on every path, including after the body was already read, so the entity's
          // resources are freed whether the query succeeded or threw.
          EntityUtils.consume(entity);
        } catch (IOException e) {
          // nothing to do
        }
      }
    }
    return result;
  }

  /**
   * Reads the whole entity, passes it through IoUtil.decodeGzip and builds a String with the
   * platform default charset; IO errors are rethrown as an unchecked RemotingException, which
   * queryRemoteServer converts again.
   */
  private String entityToDecodedString(HttpEntity entity) {
    if (entity != null) {
      try {
        byte[] content = EntityUtils.toByteArray(entity);
        // EntityUtils.toByteArray returns null when the entity has no content stream.
        if (content == null) {
          return null;
        }
        log.trace("content length " + content.length);
        byte[] decodedContent = IoUtil.decodeGzip(content);
        return new String(decodedContent);
      } catch (IOException e) {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
      }
    }
    return null;
  }

  private void sendMetrics(JSONObject metrics, EnvironmentOptions environmentOptions, Map<String, String> licenseProps, MetricsType msgType)
    throws RemotingMetricsSendException {
    try {
      log.trace("Got properties from server: " + metrics.toString());
      SyncCounter counter = new SyncCounter(getPreferences(environmentOptions));

      //populate more stats
      metrics.put("remote-installation-guid", metrics.get("guid"));//this is instance id
      addIdeProperties(metrics, environmentOptions, licenseProps, counter.getProps());
      log.trace("Sending remote server stats: " + metrics.toString());

      final UserMetadata userMetadata = getUserMetadata(environmentOptions);
      final JRebelMetadata jRebelMetadata = getJRebelMetadata();

      // The send is only queued: delivery or failure is reported later through the callbacks. The
      // message is marked as identify only for IDENTIFY rounds, and only a STATS round's success
      // callback resets the per-period sync count.
      MetricsBuilder
          .getInstance(getPreferences(environmentOptions), userMetadata, jRebelMetadata)
          .addGlobalErrorCallback(new MessagingErrorCallback() {
            public void callback(ReportMessage message, Exception e) {
              log.trace("Error - sending remote server metrics failed.");
              log.trace(getStackTraceAsString(e));
            }
          }).build()
          .sendCloudRemoteStatsMessage(
              new CloudRemoteStatsMessage(metrics, MetricsType.IDENTIFY.equals(msgType), userMetadata, jRebelMetadata),
              counter.getMessagingCallback(MetricsType.STATS.equals(msgType))
          );
      log.trace("Successfully queued");
    } catch (Exception e) {
      // Any exception, unchecked ones from property lookups included, is wrapped so the query task
      // logs it as a send failure.
      throw new RemotingMetricsSendException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void addIdeProperties(JSONObject metrics, EnvironmentOptions environmentOptions, Map<String, String> licenseProps, Map<String, Object> syncCounterProps) {
    for (EnvironmentOptions.Property property : EnvironmentOptions.Property.IDE_PROPERTIES) {
      metrics.put(property.metricsKey, environmentOptions.getProperty(property));
    }
    metrics.putAll(licenseProps);
    metrics.putAll(syncCounterProps);

    EnvironmentOptions.Property property = EnvironmentOptions.Property.PROPERTY_SYNC_AUTOMATICALLY;
    // Sent as a Boolean; Boolean.valueOf gives false for null or any text other than "true",
    // ignoring case.
    metrics.put(property.metricsKey, Boolean.valueOf(environmentOptions.getProperty(property)));

    // REMOTE_SERVERS_TOTAL, REMOTE_SERVERS_ACTIVE
    metrics.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, RemoteServerConfigurations.getInstance().getInstanceServers().size());
    metrics.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size());
    // count IDE modules with remote server support and with JRebel enabled
    int numOfRemoteModules = 0;
    int numOfJRebelModules = 0;

    // A module with both features enabled counts toward both totals.
    for(IdeModule m : IdeInstance.getInstance().getModules()) {
      if (m.isJRebelEnabled()) {
        numOfJRebelModules++;
      }
      if (m.isRemoteServerSupportEnabled()) {
        numOfRemoteModules++;
      }
    }

    log.trace("found " + numOfJRebelModules + " JRebel modules");
    log.trace("found " + numOfRemoteModules + " remote modules");
    metrics.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, numOfRemoteModules);
    metrics.put("ide.projects-with-jrebel", numOfJRebelModules);
  }

  private UserMetadata getUserMetadata(EnvironmentOptions options) {
    return new UserMetadata(
        options.getProperty(EnvironmentOptions.Property.PROPERTY_REBEL_USER),
        options.getProperty(EnvironmentOptions.Property.PROPERTY_IDE),
        options.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PRODUCT),
        options.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_VERSION),
        options.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION)
    );
  }

  private JRebelMetadata getJRebelMetadata() {
    return new JRebelMetadata();
  }

  /**
   * The config directory property must be set, since new File(null) throws NullPointerException.
   */
  private Preferences getPreferences(EnvironmentOptions environmentOptions) {
    String preferenceDir = environmentOptions.getProperty(EnvironmentOptions.Property.PROPERTY_REBEL_CONFIG_DIR);
    return PreferencesFactory.getInstance(new File(preferenceDir));
  }

  /**
   * The job first runs ten minutes after construction, then every hour; errors are printed and
   * swallowed because an exception escaping a fixed-rate task would cancel all its later runs.
   */
  private void scheduleDailyStatsMessageTask() {
    Runnable job = new Runnable() {
      @Override
      public void run() {
        try {
          // The project list is fetched anew on each run, so projects added after init are
          // included.
          if ((projectListCallback != null) && (isTimeForNextStatsMessage())) {
            queryRemoteServersAndForwardMetrics(projectListCallback.getAllRemotingProjects(), MetricsType.STATS);
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }

      private boolean isTimeForNextStatsMessage() {
        long now = System.currentTimeMillis();
        if (now >= nextStatsMsgAllowedAt) {
          // The next slot moves forward as soon as the check passes, before the round runs, so a
          // failed round is not retried for a day. Example: a pass at time T sets the slot to T +
          // 86,400,000 ms, and the next 23 or so hourly checks return false.
          nextStatsMsgAllowedAt = now + 24 * 60 * 60 * 1000;    //schedule next message to +1 day
          return true;
        }
        return false;
      }
    };
    executorService.scheduleAtFixedRate(
        job,
        10L,
        60L,
        TimeUnit.MINUTES
    );
  }

  /**
   * Keys written into the outgoing report; the last-sync-time key appears only once a sync has
   * been recorded.
   */
  protected interface MixPanelProperties {

    String REMOTE_LAST_SYNC_TIME = "remote.last-sync-time";

    String REMOTE_SERVERS_TOTAL = "remote.servers-total";
    String REMOTE_SERVERS_ACTIVE = "remote.servers-active";

    String REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
    String REMOTE_SYNC_COUNT = "remote.sync-count";

    String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
    String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";
    String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
  }

  /**
   * Keeps remote sync counts in Preferences: increaseSyncCount bumps them, getProps copies them
   * into the report, and a STATS send's success callback resets the per-period count to zero while
   * the total keeps growing.
   */
  public static class SyncCounter {

    public static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
    public static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
    public static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

    private final Preferences preferences;

    private SyncCounter(Preferences preferences) {
      this.preferences = preferences;
    }

    private Map<String, Object> getProps() {
      Map<String, Object> props = new HashMap<String, Object>();
      // Missing preferences count as zero.
      props.put(MixPanelProperties.REMOTE_SYNC_COUNT, Integer.valueOf(preferences.get(PREF_SYNC_COUNT, "0")));
      props.put(MixPanelProperties.REMOTE_SYNC_COUNT_TOTAL, Integer.valueOf(preferences.get(PREF_SYNC_COUNT_TOTAL, "0")));

      long lastSyncTime = Long.parseLong(preferences.get(PREF_LAST_SYNC_TIME, "0"));
      // Zero means no sync has been recorded, so the key is omitted rather than sent.
      if (lastSyncTime != 0L) {
          props.put(MixPanelProperties.REMOTE_LAST_SYNC_TIME, c.a(lastSyncTime));
      }
      else {
          log.trace("last-sync-time is unavailable");
      }

      return props;
    }

    private MessagingCallback getMessagingCallback(final boolean isStatsEvent) {
      return new MessagingCallback() {
        public void callback(ReportMessage message) {
          log.trace("Successfully sent");
          // Only the per-period count is cleared; the total and last-sync time stay as they were.
          if (isStatsEvent) { //reset counter immediately
            preferences.put(PREF_SYNC_COUNT, "0");
          }
        }
      };
    }

    public static void increaseSyncCount() {
      // Each call adds one to both counts and stores the current time in milliseconds, which
      // getProps later reports.
      final Preferences preferences = PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
      Long syncCount = Long.valueOf(preferences.get(PREF_SYNC_COUNT, "0"));
      Long syncCountTotal = Long.valueOf(preferences.get(PREF_SYNC_COUNT_TOTAL, "0"));

      preferences.put(PREF_SYNC_COUNT, String.valueOf(syncCount + 1));
      preferences.put(PREF_SYNC_COUNT_TOTAL, String.valueOf(syncCountTotal + 1));
      preferences.put(PREF_LAST_SYNC_TIME, String.valueOf(System.currentTimeMillis()));
    }
  }

  /**
   * Data for querying remote servers.
   */
  private static class RemotingMetricsQueryData {
      URL url;
      String username;
      String password;
      EnvironmentOptions environmentOptions;
      Map<String, String> licenseProps;

      /**
       * Holds the credentials and environment of the first project that named this server.
       */
      public RemotingMetricsQueryData(RemoteServerConfiguration remoteServer, URL url, Project project) {
    	  this.url = url;
          this.username = remoteServer.getHttpBasicAuthenticationUser();
          this.password = remoteServer.getHttpBasicAuthenticationPassword();
          this.environmentOptions = project.getEnvironmentOptions();
          this.licenseProps = extractLicenseInfo(project);
      }

      private Map<String, String> extractLicenseInfo(Project project) {
        final Map<String, String> properties = new HashMap<String, String>();
        EnvironmentOptions environmentOptions = project.getEnvironmentOptions();
        for (EnvironmentOptions.Property prop : EnvironmentOptions.Property.LICENSE_PROPERTIES) {
          final String propVal = environmentOptions.getProperty(prop);
          if (propVal != null) {
            properties.put(prop.metricsKey, propVal);
          }
        }
        // The three header values are used only when no license property was set; a missing header
        // puts null under its key.
        if (properties.isEmpty()) {
          final Map<String, String> headers = project.getAdditionalHeaders();
          if (headers != null) {
            properties.put("guid", headers.get("x-rebel-inst-id"));
            properties.put("license-source", headers.get("x-rebel-rl-source"));
            properties.put("license-type", headers.get("x-rebel-rl-type"));
          }
        }

        // Added on every path, overwriting any same-named license property.
        properties.put("license-remoting", "true");
        return properties;
      }
  }

  /**
   * Stops new tasks and waits up to three seconds for a running round; instance is not cleared, so
   * getInstance still returns this stopped object, init cannot make a new one, and a later
   * queryRemoteServersAndForwardMetrics call has its submit rejected by the executor.
   */
  public void stop() {
    executorService.shutdown();
    try {
      executorService.awaitTermination(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // nothing to do else
    }
  }

  /**
   * Builds the trace-log text of a Throwable; a null argument gets a fixed message instead.
   */
  private static String getStackTraceAsString(Throwable t) {
    if (t == null) {
      return "Cannot get stacktrace from null";
    }
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    t.printStackTrace(printWriter);
    printWriter.flush();
    return writer.toString();
  }
}
