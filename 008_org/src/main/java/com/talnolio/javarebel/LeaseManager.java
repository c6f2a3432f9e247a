/*
 * Holds the process-wide license server client and the current lease, and uses that client to
 * activate, refresh, take offline and release seats. activate checks the email and URL, builds a
 * client and asks it for a lease, then records usage and swaps the new client in. The swap closes
 * the old client, cancels the periodic stats task and queues a feature load on a single daemon
 * executor thread. The features fetched for each server root URL decide whether bulk statistics
 * are on. When they are on and the lease is valid now, a stats task runs every 15 minutes;
 * otherwise each redeploy event goes straight to the client. getClient lazily creates a client
 * from the configured license URL when none is held, and shutdown stops the executor and clears
 * the singleton so the next getInstance starts fresh.
 */
package com.talnolio.javarebel;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

import com.talnolio.javarebel.conf.LicensingConf;

/**
 * Registers itself as a redeploy statistics observer on construction, so redeploy events arrive
 * through onRedeployStatisticsEvent.
 */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {

  static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Lazily created under the class lock in getInstance and set back to null by shutdown.
   */
  private static LeaseManager instance;

  // holds the current client, replaced when a new client is activated
  private final AtomicReference<LicenseServerClient> leaseClient = new AtomicReference<LicenseServerClient>(null);

  /**
   * Maps a server root URL to the feature names last fetched for it. loadClientFeatures writes it
   * on the executor thread and isBulkStatisticsEnabled reads it from callers' threads, hence the
   * concurrent map. Only shutdown clears it.
   */
  final Map<String, Set<String>> featuresByUrl = new ConcurrentHashMap<String, Set<String>>();

  /**
   * One worker thread runs both feature loads and the repeating stats task, so a queued feature
   * load waits while a stats run is in progress.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new LeaseThreadFactory());

  /**
   * Holds at most one scheduled stats task, and null means none is scheduled. replaceClient
   * cancels it and sets it back to null so the next schedule can start.
   */
  private final AtomicReference<ScheduledFuture<?>> featureCheckTask = new AtomicReference<>(null);

  private volatile OfflineLease currentLease; //volatile, since can be overwritten by update/activate, may be null

  /**
   * Private so instances come only from getInstance. Construction registers for redeploy events
   * and initialises the preference change timestamps.
   */
  private LeaseManager() {
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    LOG.debug("LeaseManager added as RedeployStatisticsObserver");

    LicensePreferences.getInstance().initChangeTimestamps();
  }

  /**
   * Input is checked first, so a bad email or URL fails with fault code 5 before any client is
   * created. On success the lease becomes current. On a LicenseServerException, usage is still
   * recorded and the client swapped in, then the lease is cleared and the error rethrown.
   */
  public synchronized OfflineLease activate(final String serverUrl, final LeaseRequest request)
      throws LicensingException, Licensing.ActivationException {
    checkEmail(request.email);
    checkUrl(serverUrl);
    final LicenseServerClient client = createClient(serverUrl);
      // Only requests with client credentials are checked. An activation fault with code 23 aborts
      // activation; every other failure of the status call is only logged and activation goes on.
      if (request.hasClientCredentials()) {
        try {
          client.getLicenseStatus(request.licenseKey, request.clientSecret);
        } catch (Licensing.ActivationException e) {
          LOG.debug("Got exception with message '{}' when checking client status", e.getMessage());
          if (e.getFaultCode() == 23) {
            throw e;
          }

        } catch (Exception e) {
          LOG.debug("LS client checking failed: {}", e.getMessage());
        }
      }

    // Shared by the success path and the LicenseServerException path, so the email, installation
    // GUID and new client are stored whichever way the lease request ends.
    final Runnable reportUsage = new Runnable() {
      @Override
      public void run() {
        LicenseFileWriter.setLicenseEmail(request.email);//store email
          if (request.hasClientCredentials()) {
            InstallationGuid.setInstallationGuid(request.installationGuid);
          }
        reportUsage(request, client);
        // replaceClient runs after reportUsage so reportUsage still sees the previous client and
        // can compare its server root URL.
        replaceClient(client);
      }

    };

    try {
      final OfflineLease lease = client.requestLease(request);
      reportUsage.run();
      // The lease must be set before scheduling because scheduleFeatureCheck returns early unless
      // currentLease is valid now. getClient then returns the client reportUsage just installed.
      this.currentLease = lease;
      scheduleFeatureCheck(getClient());
    } catch (LicenseServerException e) {
      reportUsage.run();
      this.currentLease = null;
      throw e;
    }

    return currentLease;
  }

  /**
   * A URL passes only if URI.create accepts it and the text after the last '/' of its path parses
   * as a UUID. For example, a path ending in /abc fails with INVALID_CREDENTIALS, just as a blank
   * URL does.
   */
  private void checkUrl(final String serverUrl) throws Licensing.ActivationException {
    if (StringUtils.isBlank(serverUrl)) {
      throw createActivationException("INVALID_CREDENTIALS", null);
    }

    //credentials validation
    try {
      URI uri = URI.create(serverUrl);
      String uuid = StringUtils.substringAfterLast(uri.getPath(), "/");
      UUID.fromString(uuid);

    } catch (IllegalArgumentException e) {
      throw createActivationException("INVALID_CREDENTIALS", e);
    }
  }

  /**
   * Only checks that '@' appears somewhere; a null or empty email fails because
   * StringUtils.contains returns false for them.
   */
  private void checkEmail(final String email) throws Licensing.ActivationException {
    //email validation
    if (!StringUtils.contains(email, "@")) {
      throw createActivationException("INVALID_EMAIL", null);
    }
  }

  /**
   * Both input checks use this, so they surface with the same fault code 5 and differ only in the
   * message key.
   */
  private static Licensing.ActivationException createActivationException(String faultCode, Exception e) {
    LicensingMessage message = LicensingMessages.create(faultCode, "", null);
    return new Licensing.ActivationException(5, e, message);
  }

  private void runAsync(final Runnable runnable) {
    executor.execute(runnable);
  }

  /**
   * Rethrows only fault code 23 from the status call; other activation faults and any other
   * exception are logged and swallowed.
   */
  private static void checkClientStatus(final String clientKey, final String clientSecret, final LicenseServerClient client)
      throws Licensing.ActivationException {
    try {
      client.getLicenseStatus(clientKey, clientSecret);
    } catch (Licensing.ActivationException e) {
      LOG.debug("Got exception with message '{}' when checking client status", e.getMessage());
      if (e.getFaultCode() == 23) {
        throw e;
      }

    } catch (Exception e) {
      LOG.debug("LS client checking failed: {}", e.getMessage());
    }
  }

  /**
   * Does nothing without client credentials. Reactivation is reported to the held client when its
   * server root URL differs from the new client's, and to the new client otherwise; for example,
   * switching from server A to server B notifies A.
   */
  private void reportUsage(final LeaseRequest request, final LicenseServerClient client) {
    if (!request.hasClientCredentials()) {
      return;
    }

      final LicenseServerClient oldClient = leaseClient.get();
      final LicenseServerClient targetClient;

      if (oldClient != null && !oldClient.getServerRootUrl().equals(client.getServerRootUrl())) {
          targetClient = oldClient;
      } else {
          targetClient = client;
      }

      targetClient.notifyReactivation(request);
  }

  /**
   * True when no client is held yet or a lease is current; false only when a client exists without
   * a lease.
   */
  private boolean isConfigured() {
    if (leaseClient.get() == null) { return true; }
    if (currentLease != null ) { return true; }
    return false;
  }

  /** Forgets the current lease and client before a new activation. */
  public synchronized void reset() {
    currentLease = null;
    // getAndSet detaches the client before closing it, so the field no longer hands out the client
    // being closed.
    LicenseServerClient old = leaseClient.getAndSet(null);
    if (old != null) old.close();
  }

  /**
   * Hands the current lease, which may be null, to a LeaseManager2 built on the held or lazily
   * created client, and stores whatever comes back. The stats task then starts only if that new
   * lease is valid now and bulk statistics are on.
   */
  public synchronized OfflineLease refreshLease() throws LicensingException, Licensing.ActivationException {
    final LeaseManager2 leaseManager = new LeaseManager2(getClient());
    currentLease = leaseManager.refreshLease(currentLease);
    scheduleFeatureCheck(getClient());
    return currentLease;
  }

  /**
   * Sends one redeploy event directly, and only when a client is held and its server does not list
   * bulk-statistics.
   */
  private void forwardStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
    final LicenseServerClient client = leaseClient.get();

    if (client == null) { return; }
    if (isBulkStatisticsEnabled()) { return; }

    final LicenseServerClient reportClient = getClient();

    reportClient.submitRedeployStatistics(event);
  }

  public OfflineLease goOffline(final int timeoutDays) throws Licensing.ActivationException {
    return goOfflineWithRenew(timeoutDays, false);
  }

  public OfflineLease goOfflineAutoRenew(final int timeoutDays) throws Licensing.ActivationException {
    return goOfflineWithRenew(timeoutDays, true);
  }

  /**
   * Asks the server for an offline lease of timeoutDays and persists it through saveOffline; an
   * online lease would not be stored. currentLease is cleared either way. Any LicensingException
   * is logged and rethrown as an activation exception with fault code 5 that keeps its licensing
   * message.
   */
  private OfflineLease goOfflineWithRenew(final int timeoutDays, final boolean autoRenew) throws Licensing.ActivationException {
    LOG.info("going offline for {} days, via autorenew: {}", timeoutDays, autoRenew);

    try {
      final OfflineLease dto = getClient().acquireOfflineLease(timeoutDays, autoRenew);
      dto.saveOffline();

      // Keep-offline is set from the auto-renew preference, not from the autoRenew argument.
      if (LicensePreferences.getInstance().isAutoRenewOffline()) {
        LicensePreferences.getInstance().setKeepOffline(true);
      }

      this.currentLease = null; // remove current lease, independent of lease validity
      LOG.infoEcho("Successfully acquired an offline token. Valid until {}", dto.formatValidUntil());
      return dto;
    } catch (LicensingException exception) {
      LOG.warnEcho("Unable to acquire the offline token! {}", exception.getMessage());
      throw new Licensing.ActivationException(5, exception, exception.getLicensingMessage());
    }
  }

  /**
   * Instructs the server to release an offline seat and removes
   * the seat lease locally.
   */
  public void releaseOfflineSeat() throws Licensing.ActivationException {
    // Cleared first, so keep-offline stays off even when no lease is stored or the server delete
    // fails.
    LicensePreferences.getInstance().setKeepOffline(false);

    final OfflineLease lease = LicensePreferences.getInstance().readLease();

    if (lease == null) {
      LOG.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }

    LOG.info("Deleting lease on server-side ..");

    final LicenseServerClient client = getClient();
    final boolean deleteOnSvrSucceeded = client.deleteLease(lease);
    if (!deleteOnSvrSucceeded) {
      LOG.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
      // Fault code 20 reports the failed server delete; the local lease stays stored in that case.
      throw new Licensing.ActivationException(20, null);
    }

    clearLease();
    LOG.infoEcho("Offline seat successfully deactivated.");
  }

  public static boolean hasOfflineLease() {
    final OfflineLease lease = LicensePreferences.getInstance().readLease();
    return lease != null;
  }

  /**
   * Clears a stored lease that is outside its window or ends more than six months ahead, since
   * isValidNow rejects both. A valid stored lease, or no stored lease, is left alone.
   */
  public void removeExpiredLease() {
    final OfflineLease lease = LicensePreferences.getInstance().readLease();

    if (lease != null && !lease.isValidNow()) {
      clearLease();
      LOG.infoEcho("Local expired offline seat deleted.");
    }
  }

  /**
   * Clears the persisted lease and the in-memory one together so the two cannot disagree.
   */
  private void clearLease() {
    LicensePreferences.getInstance().clearLease();
    this.currentLease = null;
  }

  @Override
  public String toString() {
    final ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
    builder.append("lease", currentLease);
    return builder.toString();
  }

  /**
   * Synchronized on the class so concurrent first calls create one instance; after shutdown the
   * next call builds a new manager.
   */
  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }

    return instance;
  }

  /**
   * May create a client as a side effect, because getClient falls back to the configured license
   * URL.
   */
  public Licensing.ActivationException getActivationError() {
    return getClient().getPendingStatus();
  }

  @Override
  public void onRedeployStatisticsEvent(final StatisticsCollector.RedeployStatisticsEvent event) {
    LOG.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);

    final LicenseServerClient client = leaseClient.get();

    if (client == null) { return; }
    if (isBulkStatisticsEnabled()) { return; }

    getClient().submitRedeployStatistics(event);
  }

  public void renewSeat() {
    // Renewal here only asks the held or lazily created client to check server availability.
    getClient().checkServerAvailability();
  }

  public String getClientName() {
    return getClient().getServerUrl();
  }

  public String getLeaseId() throws LicensingException, Licensing.ActivationException {
    return getClient().resendValidationEmail();
  }

  /**
   * Closes an unconfigured client before throwing. The IllegalStateException is unchecked, so it
   * passes through callers that declare only licensing exceptions.
   */
  private static LicenseServerClient createClient(String serverUrl) {
    final LicenseServerClient client = new LicenseServerClient(serverUrl);
    if (!client.isConfigured()) {
      client.close();
      throw new IllegalStateException("LS client not configured. " + serverUrl);
    }
    return client;
  }

  private void refreshClientAsync(final LicenseServerClient client) {
    // Null is ignored, so replaceClient(null) during shutdown queues no feature load.
    if (client == null) { return; }

    executor.execute(new FeatureLoadTask(this, client));
  }

  /**
   * Runs on the executor thread. Stores the features under the client's root URL, copies the bulk
   * flag into preferences, then tries to start the stats task. isBulkStatisticsEnabled reads the
   * held client, so if another client replaced this one in the meantime, the flag reflects that
   * other client.
   */
  void loadClientFeatures(final LicenseServerClient client) {
    final Set<String> features = client.getFeatures();
    this.featuresByUrl.put(client.getServerRootUrl(), features);

    LOG.info("Loaded client features for url: {} -> {}", client.getServerRootUrl(), features);
    LicensePreferences.getInstance().setBulkStats(isBulkStatisticsEnabled());

    scheduleFeatureCheck(client);
  }

  /**
   * Starts the stats task only when none is scheduled, the current lease is valid now and the held
   * server lists bulk-statistics. The task runs at once and then 15 minutes after each run ends.
   */
  private void scheduleFeatureCheck(final LicenseServerClient client) {
    if (featureCheckTask.get() != null) {
      return;
    }

    if (currentLease == null || !currentLease.isValidNow()) {
      return;
    }

    final boolean bulkStatisticsEnabled = isBulkStatisticsEnabled();

    if (!bulkStatisticsEnabled) { return; }

    final ScheduledFuture<?> newTask = executor.
        scheduleWithFixedDelay(new LicenseServerStatsTask(client), 0, 15, TimeUnit.MINUTES);

    // Two callers can both pass the null check above. compareAndSet keeps the first task stored,
    // and the caller that loses cancels its own task.
    final boolean successfullyUpdated = featureCheckTask.compareAndSet(null, newTask);

    if (!successfullyUpdated) {
      newTask.cancel(true);
    }

  }

  /**
   * False when no client is held or its features have not been loaded yet, so bulk mode stays off
   * until the async feature load finishes.
   */
  final boolean isBulkStatisticsEnabled() {
    final LicenseServerClient client = leaseClient.get();
    if (client == null) { return false; }
    final Set<String> features = this.featuresByUrl.get(client.getServerRootUrl());
    if (features == null) { return false; }
    return features.contains("bulk-statistics");
  }

  /**
   * Lazily creates and installs a client from the configured license URL. createClient throws
   * IllegalStateException if that client is not configured.
   */
  private LicenseServerClient getClient() {
    final LicenseServerClient current = leaseClient.get();
    if (current != null) { return current; }
    final LicenseServerClient created = createClient(LicensingConf.getLicenseUrl());
    replaceClient(created);
    return created;
  }

  /**
   * Closes the held client, cancels and clears any stats task, installs the new client and queues
   * its feature load. Passing null closes and clears without queuing anything.
   */
  private void replaceClient(final LicenseServerClient client) {
    final LicenseServerClient current = leaseClient.get();
    if (current != null) {
        current.close();
    }

    // Cancel potentially running feature check task
    final ScheduledFuture<?> featureCheck = featureCheckTask.get();
    if (featureCheck != null) {
        // cancel(true) interrupts the worker if a stats run is in progress.
        featureCheck.cancel(true);
        this.featureCheckTask.set(null);
    }

    leaseClient.set(client);
    refreshClientAsync(client);
  }

  /**
   * The first run comes after one full interval, then each later run comes one interval after the
   * previous run ends.
   */
  private void scheduleRepeatedly(Runnable what, int interval, TimeUnit unit) {
    LOG.debug("scheduling lease updater: {}, {}, runnable: {}",interval, unit, what);
    executor.scheduleWithFixedDelay(what, interval, interval, unit);
  }

  /**
   * replaceClient(null) runs before the executor stops, so the client is closed and the stats task
   * cancelled first. Nulling instance lets getInstance build a fresh manager afterwards.
   */
  public synchronized void shutdown() {
    replaceClient(null);
    executor.shutdown();
    this.currentLease = null;
    this.featuresByUrl.clear();
    instance = null;
  }
}
