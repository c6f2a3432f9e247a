/*
 * A single process-wide manager that owns the current license client, the current lease and a
 * single scheduler thread. activate validates the email and token URL, builds a client and checks
 * it when keys change. It then requests a lease, and whether that succeeds or fails it saves the
 * credentials and installs the new client. setClient closes the old client, cancels
 * bulk-statistics polling and queues a ClientRefreshTask, which records the client's features in
 * clientFeatures and may start polling. Polling runs every 15 minutes, but only while a valid
 * lease exists and the installed client's features include bulk-statistics. Otherwise, redeploy
 * events are forwarded to the client directly.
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
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

import com.talnolio.javarebel.conf.ConfigLocations;

/**
 * Manager of JavaRebel licensing information.
 * 
 */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener
{
  static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Created lazily by getInstance and reset to null by shutdown.
   */
  private static LeaseManager instance;

  /**
   * A single thread runs both the refresh tasks and the polling, so those tasks never run
   * concurrently.
   */
  private final ScheduledExecutorService executor;

  /**
   * Maps each client URL to its feature names. loadFeatures fills it, and isBulkStatisticsEnabled
   * reads the entry for the installed client's URL.
   */
  final Map<String, Set<String>> clientFeatures;

  /**
   * Stays null until activate or getClient installs a client. setClient is the only writer.
   */
  private final AtomicReference<LicenseClient> client;

  /**
   * Holds the scheduled BulkStatsSender, if one exists. While it is non-null, startPolling
   * schedules nothing new. setClient clears it.
   */
  private final AtomicReference<ScheduledFuture<?>> pollingFuture;

  /**
   * Becomes null after a failed activation, going offline, clearLease or shutdown, and
   * startPolling then does nothing.
   */
  private volatile Lease currentLease;

  /**
   * Registers as a redeploy statistics observer, so events reach onStatistics from construction
   * onward.
   */
  private LeaseManager()
  {
    executor = Executors.newSingleThreadScheduledExecutor(newThreadFactory());
    client = new AtomicReference<LicenseClient>(null);
    clientFeatures = new ConcurrentHashMap<String, Set<String>>();
    pollingFuture = new AtomicReference<ScheduledFuture<?>>(null);

    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    LOG.debug("LeaseManager added as RedeployStatisticsObserver");

    LicensePreferences.initChangeTimestamps();
  }

  /**
   * Activates JRebel seat.
   * 
   * @param token License server token URL.
   * @param credentials Credentials of the license holder.
   */
  public final synchronized Lease activate(String token, final Credentials2 credentials) throws ServerException,
      Licensing.ActivationException
  {
    // The email is checked before the token, so input with both faults reports INVALID_EMAIL. Both
    // checks throw before any client is created.
    validateEmail(credentials.email);
    validateToken(token);
    // When the client is not configured, createClient throws IllegalStateException rather than an
    // ActivationException.
    final LicenseClient licenseClient = createClient(token);
    if (credentials.isChanged())
    {
      // The status check runs only when the incoming key differs from the stored one. Only fault
      // code 23 stops activation here.
      checkClient(credentials.clientName, credentials.incomingKey, licenseClient);
    }
    // stores the credentials and switches to the new client, whether or not activation succeeds
    Runnable finishActivation = new Runnable()
    {
      @Override
      public final void run()
      {
        EmailStore.save(credentials.email);
        if (credentials.isChanged())
        {
          ClientKeyStore.save(credentials.storedKey);
        }
        updateClient(credentials, licenseClient);
        setClient(licenseClient);
      }
    };
    try
    {
      // Only ActivationFailedException is caught. Any other failure, such as ServerException,
      // skips finishActivation and leaves the previous client and lease in place.
      Lease lease = licenseClient.activate(credentials);
      finishActivation.run();
      currentLease = lease;
      // getClient now returns licenseClient, because finishActivation installed it. Polling may
      // not start yet, since the client's features load later on the executor, and loadFeatures
      // then calls startPolling again.
      startPolling(getClient());
    }
    catch (ActivationFailedException e)
    {
      // On failure the credentials and client are still switched, and the lease is cleared before
      // the exception is rethrown.
      finishActivation.run();
      currentLease = null;
      throw e;
    }
    return currentLease;
  }

  private void validateToken(String token) throws Licensing.ActivationException
  {
    if (StringUtils.isBlank(token))
    {
      throw activationError("INVALID_CREDENTIALS", null);
    }
    try
    {
      UUID.fromString(StringUtils.substringAfterLast(URI.create(token).getPath(), "/"));
    }
    catch (IllegalArgumentException e)
    {
      throw activationError("INVALID_CREDENTIALS", e);
    }
  }

  private void validateEmail(String email) throws Licensing.ActivationException
  {
    // StringUtils.contains returns false for a null email, so null also fails with INVALID_EMAIL.
    if (!StringUtils.contains(email, "@"))
    {
      throw activationError("INVALID_EMAIL", null);
    }
  }

  /**
   * Builds an ActivationException with fault code 5, the given cause (which may be null) and a
   * message created from the code with an empty argument.
   */
  private static Licensing.ActivationException activationError(String messageCode, Exception e)
  {
    LicensingMessage message = MessageFactory.create(messageCode, "");
    return new Licensing.ActivationException(5, e, message);
  }

  private void submit(Runnable runnable)
  {
    executor.execute(runnable);
  }

  /**
   * Only an ActivationException with fault code 23 propagates. Every other exception, checked or
   * unchecked, is logged at debug level and swallowed.
   */
  private static void checkClient(String clientName, String incomingKey, LicenseClient licenseClient)
      throws Licensing.ActivationException
  {
    try
    {
      licenseClient.checkStatus(clientName, incomingKey);
    }
    catch (Licensing.ActivationException e)
    {
      LOG.debug("Got exception with message '{}' when checking client status", e.getMessage());
      if (e.getFaultCode() == 23)
      {
        throw e;
      }
    }
    catch (Exception e)
    {
      LOG.debug("LS client checking failed: {}", e.getMessage());
    }
  }

  /**
   * Does nothing when the keys match. When there is no installed client, or it has the same URL as
   * the new one, the new client receives the credentials instead.
   */
  private void updateClient(Credentials2 credentials, LicenseClient licenseClient)
  {
    if (credentials.isChanged())
    {
      // an existing client with a different url takes the update instead of the new one
      LicenseClient tempClient = client.get();
      if (tempClient == null || tempClient.getUrl().equals(licenseClient.getUrl()))
      {
        tempClient = licenseClient;
      }

      tempClient.updateCredentials(credentials);
    }
  }

  private boolean hasClient()
  {
    if (client.get() == null)
    {
      return true;
    }

    if (currentLease != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Explicitly requests renewal of current license.
   * 
   * @return renewed license
   */
  public final synchronized @Nonnull Lease renew() throws ServerException, Licensing.ActivationException
  {
    // LeaseUpdater receives whatever lease is current, which may be null after a failed activation
    // or after going offline. The result replaces currentLease before polling is attempted.
    currentLease = new LeaseUpdater(getClient()).updateLease(currentLease);
    startPolling(getClient());
    return currentLease;
  }

  /**
   * Events are dropped when no client is installed or when bulk statistics are enabled for the
   * installed client. This check does not create a client.
   */
  private void onStatistics(StatisticsCollector.RedeployStatisticsEvent event)
  {
    if (client.get() == null) // no client yet
    {
      return;
    }

    if (isBulkStatisticsEnabled()) // bulk statistics
    {
      return;
    }

    getClient().onStatistics(event);
  }

  /**
   * Acquires an offline lease for the given amount of days for current seat.
   * 
   * @param days Amount of days to use the seat offline.
   * @return Acquired offline lease.
   */
  public final Lease goOffline(int days) throws Licensing.ActivationException
  {
    return goOfflineWithRenew(days, false);
  }

  /**
   * Acquires an offline lease for the given amount of days, flagged for automatic renewal.
   * 
   * @param days Amount of days to use the seat offline.
   * @return Acquired offline lease
   */
  public final Lease goOfflineAutoRenew(int days) throws Licensing.ActivationException
  {
    return goOfflineWithRenew(days, true);
  }

  /**
   * Saves the returned lease through saveOffline. It sets keep-offline only when auto-renew
   * offline is enabled in the preferences, which is separate from the autoRenew argument. A
   * ServerException becomes an ActivationException with code 5 and the server's message.
   */
  private Lease goOfflineWithRenew(int days, boolean autoRenew) throws Licensing.ActivationException
  {
    LOG.info("going offline for {} days, via autorenew: {}", Integer.valueOf(days), Boolean.valueOf(autoRenew));
    try
    {
      LicenseClient client = getClient();
      Lease lease = client.goOffline(days, autoRenew);
      lease.saveOffline();
      if (LicensePreferences.isAutoRenewOffline())
      {
        LicensePreferences.setLicensingKeepOffline(true);
      }

      // With no online lease, startPolling returns early from then on.
      currentLease = null;

      LOG.infoEcho("Successfully acquired an offline token. Valid until {}", lease.getValidUntilText());
      return lease;
    }
    catch (ServerException e)
    {
      LOG.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
      throw new Licensing.ActivationException(5, e, e.toLicensingMessage());
    }
  }

  /**
   * Removes seat that is saved as offline. First the seat is deactivated on server side and when finished successfully,
   * local seat information is discarded.
   */
  public final void deleteLease() throws Licensing.ActivationException
  {
    // Keep-offline is turned off first, and it stays off even if the server-side delete fails
    // afterwards.
    LicensePreferences.setLicensingKeepOffline(false);
    Lease lease = LicensePreferences.loadLease();
    if (lease != null)
    {
      LOG.info("Deleting lease on server-side ..");
      // Local data is cleared only after the server confirms. A false result throws fault code 20
      // and leaves the stored lease in place.
      if (getClient().deleteLease(lease))
      {
        clearLease();
        LOG.infoEcho("Offline seat successfully deactivated.");
      }
      else
      {
        LOG.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
        throw new Licensing.ActivationException(20, null);
      }
    }
    else
    {
      LOG.infoEcho("No offline token exists.. nothing to be done!");
    }
  }

  /**
   * Checks whether saved offline lease exists.
   */
  public static boolean hasOfflineLease()
  {
    // Only checks that something is stored. Unlike Lease.loadOffline, it does not verify the
    // signature or the validity window.
    Lease lease = LicensePreferences.loadLease();
    return (lease != null);
  }

  /**
   * If saved offline lease is expired, it will be deleted from local preferences.
   */
  public final void removeExpiredLease()
  {
    Lease lease = LicensePreferences.loadLease();
    // The stored lease is loaded without a signature check. isValidNow also rejects windows that
    // end more than six months ahead, so such a lease is removed as well.
    if (lease != null && !lease.isValidNow())
    {
      clearLease();
      LOG.infoEcho("Local expired offline seat deleted.");
    }
  }

  private void clearLease()
  {
    // Clears both the stored lease and the in-memory lease, so the two stay consistent.
    LicensePreferences.clearLease();
    this.currentLease = null;
  }

  @Override
  public final String toString()
  {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
        .append("lease", this.currentLease)
        .toString();
  }

  /**
   * Returns the instance of the bean.
   */
  public static synchronized LeaseManager getInstance()
  {
    // Synchronized on the class, so concurrent first calls still create only one manager.
    if (instance == null)
    {
      instance = new LeaseManager();
    }
    return instance;
  }

  /**
   * Returns the deactivation error created by the current client.
   */
  public final Licensing.ActivationException getDeactivationError()
  {
    // Through getClient, this may first install a client for the configured license-server URL.
    return getClient().createDeactivationError();
  }

  @Override
  public final void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event)
  {
    LOG.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);
    onStatistics(event);
  }

  /**
   * Requests sending of collected data immediately.
   */
  public final void reportStatistics()
  {
    getClient().flushStatistics();
  }

  /**
   * Returns the server id known to the current client.
   */
  public final String getServerId()
  {
    return getClient().getServerId();
  }

  private static ThreadFactory newThreadFactory()
  {
    return new VClosure();
  }

  /**
   * A null client, as passed by shutdown through setClient, queues nothing.
   */
  private void scheduleRefresh(LicenseClient licenseClient)
  {
    if (licenseClient == null)
    {
      return;
    }
    executor.execute(new ClientRefreshTask(this, licenseClient));
  }

  /**
   * Runs on the executor thread. It saves the bulk-statistics flag for the installed client, which
   * may differ from the client given here, and then tries to start polling with the given client.
   */
  private void loadFeatures(LicenseClient client)
  {
    Set<String> features = client.getFeatures();
    clientFeatures.put(client.getUrl(), features);
    LOG.info("Loaded client features for url: {} -> {}", client.getUrl(), features);
    LicensePreferences.setBulkStatsEnabled(isBulkStatisticsEnabled());
    startPolling(client);
  }

  /**
   * Schedules at most one BulkStatsSender, with no initial delay and 15 minutes between runs. It
   * does so only when no polling is set, the current lease is non-null and valid now, and the
   * installed client has bulk-statistics.
   */
  private void startPolling(LicenseClient client)
  {
    if (pollingFuture.get() != null)
    {
      return;
    }

    if (currentLease == null || !currentLease.isValidNow())
    {
      return;
    }

    if (!isBulkStatisticsEnabled())
    {
      return;
    }

    ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new BulkStatsSender(client), 0L, 15L, TimeUnit.MINUTES);

    if (!pollingFuture.compareAndSet(null, future))
    {
      // another polling task is already set, cancel the excess one
      future.cancel(true);
    }
  }

  /**
   * Returns false until the refresh task has stored features for the installed client's URL.
   */
  boolean isBulkStatisticsEnabled()
  {
    LicenseClient tempClient = client.get();
    if (tempClient == null)
    {
      return false;
    }

    Set<String> features = clientFeatures.get(tempClient.getUrl());
    if (features == null)
    {
      return false;
    }

    return features.contains("bulk-statistics");
  }

  /**
   * An unconfigured client is closed before the exception is thrown.
   */
  private static LicenseClient createClient(String token)
  {
    LicenseClient licenseClient = new LicenseClient(token);
    if (!licenseClient.isConfigured())
    {
      licenseClient.close();
      throw new IllegalStateException("LS client not configured. " + token);
    }
    return licenseClient;
  }

  /**
   * The old client is closed and polling cancelled before the new client is published. The feature
   * refresh is queued last, so by the time it runs the new client is already installed.
   */
  private void setClient(LicenseClient newClient)
  {
    LicenseClient old = client.get();
    if (old != null)
    {
      old.close();
    }

    ScheduledFuture<?> future = pollingFuture.get();
    if (future != null)
    {
      future.cancel(true);
      // Resetting the field lets a later startPolling schedule polling for the new client.
      pollingFuture.set(null);

    }

    client.set(newClient);

    scheduleRefresh(newClient);
  }

  /**
   * When no client is installed, this creates and installs one for the configured license-server
   * URL. Any caller can therefore get an IllegalStateException if that URL's client is not
   * configured.
   */
  private LicenseClient getClient()
  {
    LicenseClient tempLicenseClient = this.client.get();
    if (tempLicenseClient != null)
    {
      return tempLicenseClient;
    }

    LicenseClient originClient = createClient(ConfigLocations.getLicenseServerUrl());
    setClient(originClient);
    return originClient;
  }

  private void scheduleUpdater(Runnable runnable, int delay, TimeUnit unit)
  {
    LOG.debug("scheduling lease updater: {}, {}, runnable: {}", Integer.valueOf(delay), unit, runnable);
    this.executor.scheduleWithFixedDelay(runnable, delay, delay, unit);
  }

  /**
   * Clearing the instance field lets the next getInstance build a fresh manager with a new
   * executor. setClient(null) runs first to close the client and cancel polling.
   */
  private synchronized void shutdown()
  {
    setClient(null);
    executor.shutdown();
    currentLease = null;
    clientFeatures.clear();
    LeaseManager.instance = null;
  }

  /**
   * Gives ClientRefreshTask, which sits in the same package, access to the private loadFeatures.
   */
  static void access$3900(LeaseManager manager, LicenseClient client)
  {
    manager.loadFeatures(client);
  }

}
