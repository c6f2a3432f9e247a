/*
 * Singleton that holds the current License Server client and lease, and through that client
 * activates, refreshes, takes offline and deactivates leases. Replacing the client closes the old
 * client, cancels the bulk statistics task and loads the new client's feature set on a single
 * daemon-thread executor. That feature set decides whether each redeploy event is sent on its own
 * or a task sends statistics every 15 minutes. Leases that report needsMigration are requested
 * again from a ZTLM server, whose client then becomes the current one.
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

public final class LeaseManager
    implements StatisticsCollector.RedeployStatisticsListener
{
    /**
     * Same logger category as LeaseUpdater, so both classes log under one name.
     */
    private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

    /**
     * Created lazily by getInstance and cleared by destroy.
     */
    private static LeaseManager instance = null;

    /**
     * Filled on first use by getClient from the configured URL; only replaceClient changes it.
     */
    private final AtomicReference<LicenseServerClient> client = new AtomicReference<>(null);
    /**
     * Feature names keyed by server URL and filled in the background by loadClientFeatures.
     * hasBulkStatistics reads only the entry for the current client's URL.
     */
    private final Map<String, Set<String>> clientFeatures = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;
    /**
     * Volatile because it is read outside the synchronized methods. It is null after going
     * offline, after deactivation, and after a failed activation.
     */
    private volatile Lease lease;
    /**
     * Holds at most one bulk statistics task; the compareAndSet in scheduleStatistics cancels any
     * duplicate that loses the race.
     */
    private final AtomicReference<ScheduledFuture<?>> refreshTask = new AtomicReference<>(null);

    private static ThreadFactory threadFactory()
    {
        return new LeaseThreadFactory();
    }

    private LeaseManager()
    {
        // A single worker thread, so feature loading and bulk statistics runs never overlap.
        executor = Executors.newSingleThreadScheduledExecutor(threadFactory());
        // Registered here, so redeploy events reach onRedeployStatisticsEvent from construction
        // on.
        StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
        logger.debug("LeaseManager added as RedeployStatisticsObserver");
        LeaseStorage.initialize();
    }

    public synchronized Lease activate(String licenseServerURL, final LeaseRequest request)
            throws LeaseException, Licensing.ActivationException
    {
        // Inputs are checked before any client is created. Each failure becomes an activation
        // error with fault code 5.
        validateEmail(request.email);
        validateLicenseUrl(licenseServerURL);

        // The new client is used for the request, but it becomes the current client only inside
        // report, after the server has answered.
        final LicenseServerClient activationClient = createClient(licenseServerURL);

        if (request.hasProductInfo())
        {
            // Only a fault-23 error from the status check stops activation; any other failure is
            // logged and ignored.
            checkClientStatus(request.productName, request.productVersion, activationClient);
        }
        // Runs on both success and LeaseActivationException, so the email, product id, usage
        // report and client switch happen even when the server refuses activation.
        final Runnable report = new Runnable()
        {
            @Override
            public void run()
            {
                LocalSettings.saveEmail(request.email);

                if (request.hasProductInfo())
                {
                    ProductSettings.saveProductId(request.productId);
                }

                reportUsage(request, activationClient);

                // replace current client
                replaceClient(activationClient);
            }
        };

        try {
            Lease activation = activationClient.activate(request);
            report.run();
            // migrateToZtlm calls getClient, which by now returns activationClient because report
            // ran first. With the order swapped, migration would use the previous client.
            this.lease = migrateToZtlm(activation);
            // Runs after the lease is set because scheduleStatistics skips a null or invalid
            // lease.
            scheduleStatistics(getClient());
        } catch (LeaseActivationException ex) {
            report.run();
            this.lease = null;
            throw ex;
        }

        return lease;
    }

    private void validateLicenseUrl(String licenseUrl) throws Licensing.ActivationException
    {
        if (StringUtils.isBlank(licenseUrl))
        {
            throw activationError("INVALID_CREDENTIALS", null);
        }
        try
        {
            URI activationUrl = URI.create(licenseUrl);
            // The last path segment must parse as a UUID. A path ending in "/abc" throws
            // IllegalArgumentException and maps to INVALID_CREDENTIALS.
            UUID.fromString(StringUtils.substringAfterLast(activationUrl.getPath(), "/"));
        }
        catch (IllegalArgumentException e)
        {
            throw activationError("INVALID_CREDENTIALS", e);
        }
    }

    private void validateEmail(String email) throws Licensing.ActivationException
    {
        // Only checks that the text contains "@". A null email also fails, since
        // StringUtils.contains returns false for null.
        if (!StringUtils.contains(email, "@"))
        {
            throw activationError("INVALID_EMAIL", null);
        }
    }

    private static Licensing.ActivationException activationError(String template, Exception cause)
    {
        // Every validation error shares fault code 5 and an empty message argument.
        LicensingMessage message = Messages.create(template, "");
        return new Licensing.ActivationException(5, cause, message);
    }

    private void execute(Runnable task)
    {
        executor.execute(task);
    }

    private static void checkClientStatus(String productName, String version, LicenseServerClient lsClient)
            throws Licensing.ActivationException
    {
        try {
            lsClient.checkClientStatus(productName, version);
        } catch (Licensing.ActivationException ex) {
            logger.debug("Got exception with message '{}' when checking client status", ex.getMessage());
            if (ex.getFaultCode() == 23) {
                throw ex;
            }
        } catch (Exception ex) {
            logger.debug("LS client checking failed: {}", ex.getMessage());
        }
    }

    private void reportUsage(final LeaseRequest request, final LicenseServerClient activationClient)
    {
        if (!request.hasProductInfo())
        {
            return;
        }

        final LicenseServerClient otherClient = client.get();
        final LicenseServerClient client;
        // When a current client points at a different server URL than the activation, usage is
        // reported through that current client instead.
        if (otherClient == null || otherClient.getServerUrl().equals(activationClient.getServerUrl()))
        {
            client = activationClient;
        }
        else
        {
            client = otherClient;
        }
        client.reportUsage(request);
    }

    /**
     * Migrates the lease to ZTLM if the lease requires it.
     *
     * @param lease is lease
     * @return new lease from ZTLM if it was successful or original one otherwise
     */
    @Nonnull
    Lease migrateToZtlm(@Nonnull final Lease lease) {
        if (!lease.needsMigration()) {
            return lease;
        }

        // The current client is treated as the legacy server, and its license id is appended to
        // the ZTLM prefix to form the new URL.
        final LicenseServerClient legacyClient = getClient();
        LicenseServerClient ztlmClient = null;
        try {
            final String ztlmUrl = com.talnolio.javarebel.conf.ZtlmConf.URL_PREFIX + legacyClient.getLicenseId();
            ztlmClient = createClient(ztlmUrl);
            Lease ztlmLease;
            // An offline lease is requested again offline for the same number of days, without
            // auto-renew. An online lease is re-activated with the lease's user and product.
            if (lease.isOffline()) { // offline lease
                ztlmLease = ztlmClient.requestOfflineLease(lease.getOfflineDays(), false);

            } else {
                ztlmLease = ztlmClient.activate(new LeaseRequest(lease.getUser(), lease.getProduct(), lease.getUser(), lease.getProduct()));
            }
            logger.info("User has been migrated from {} to ZTLM {}", legacyClient.getServerUrl(), ztlmUrl);

            // The old server receives a null error on success; the catch block below sends the
            // exception class and message instead.
            legacyClient.reportMigration(lease.getProduct(), lease.getUser(), null);

            // The ZTLM client becomes current and its URL is saved, so later getClient calls use
            // it.
            replaceClient(ztlmClient);
            LocalSettings.saveLicenseServerUrl(ztlmUrl);
            LeaseStorage.markMigrated();
            return ztlmLease;
        } catch (Exception e) {
            logger.warn("Migration to ZTLM failed {}", e.getMessage(), e);
            final String errorMessage = e.getClass().getName() + " " + e.getMessage();
            legacyClient.reportMigration(lease.getProduct(), lease.getUser(), errorMessage);
            if (ztlmClient != null) {
                ztlmClient.close();
            }
            return lease;
        }
    }

    private boolean isInitialized()
    {
        if (client.get() == null)
        {
            return true;
        }
        if (lease != null)
        {
            return true;
        }
        return false;
    }

    @Nonnull
    public synchronized Lease refreshLease() throws LeaseException, Licensing.ActivationException
    {
        // The updater gets a MigrationRefresher, so a migration may switch the client during this
        // call. getClient is called again for scheduling, so it uses the switched client.
        lease = new LeaseUpdater(getClient(), new MigrationRefresher(LeaseManager.this)).acquireLease(lease);
        scheduleStatistics(getClient());
        return lease;
    }

    private LeaseUpdater.LeaseRefresher createMigrator()
    {
        return new MigrationRefresher(LeaseManager.this);
    }

    private void recordStatistics(final StatisticsCollector.RedeployStatisticsEvent event) {
        // Events are sent one at a time only when a client exists and bulk statistics are off;
        // otherwise the bulk task covers them.
        if (client.get() == null)
        {
            return;
        }

        if (hasBulkStatistics())
        {
            return;
        }
        getClient().recordRedeploy(event);
    }

    public Lease goOffline(int timeWindowDays) throws Licensing.ActivationException
    {
        return goOfflineInternal(timeWindowDays, false);
    }

    public Lease goOfflineWithAutoRenew(int timeWindowDays) throws Licensing.ActivationException
    {
        return goOfflineInternal(timeWindowDays, true);
    }

    private Lease goOfflineInternal(int timeWindowDays, boolean autoRenew) throws Licensing.ActivationException
    {
        logger.info("going offline for {} days, via autorenew: {}", timeWindowDays, autoRenew);
        try
        {
            Lease lease = getClient().requestOfflineLease(timeWindowDays, autoRenew);
            lease = migrateToZtlm(lease);
            // The offline lease is stored before the in-memory lease is cleared, so the next
            // refreshLease finds it through loadOfflineLease.
            lease.storeOffline();
            // Keep-offline is turned on only when such a setting already exists.
            if (LeaseStorage.hasKeepOfflineSetting())
            {
                LeaseStorage.setKeepOffline(true);
            }
            this.lease = null;
            logger.infoEcho("Successfully acquired an offline token. Valid until {}", lease.getValidUntil());
            return lease;
        }
        catch (LeaseException e)
        {
            logger.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
            // The LeaseException is wrapped as an activation error with fault code 5, keeping its
            // licensing message.
            throw new Licensing.ActivationException(5, e, e.getLicensingMessage());
        }
    }

    public void deactivateOffline() throws Licensing.ActivationException
    {
        // Keep-offline is turned off first, even when no offline lease exists.
        LeaseStorage.setKeepOffline(false);
        final Lease localLease = LeaseStorage.getOfflineLease();
        if (localLease == null)
        {
            logger.infoEcho("No offline token exists.. nothing to be done!");
            return;
        }
        logger.info("Deleting lease on server-side ..");
        final LicenseServerClient client = getClient();
        final boolean deleted = client.deleteLease(localLease);
        // The local lease is cleared only after the server confirms the deletion. Otherwise fault
        // 20 is thrown and the local lease is kept.
        if (deleted)
        {
            clearLease();
            logger.infoEcho("Offline seat successfully deactivated.");
        }
        else
        {
            logger.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
            throw new Licensing.ActivationException(20, null);
        }
    }

    public static boolean hasOfflineToken()
    {
        final boolean result = LeaseStorage.getOfflineLease() != null;
        return result;
    }

    public void deleteExpiredOfflineSeat()
    {
        final Lease localLease = LeaseStorage.getOfflineLease();
        // Only an expired lease is removed, and without any server call. A valid lease, or none at
        // all, is left alone.
        if (localLease == null || localLease.isValid())
        {
            return;
        }
        clearLease();
        logger.infoEcho("Local expired offline seat deleted.");
    }

    private void clearLease()
    {
        // clear local lease
        LeaseStorage.clearOfflineLease();
        lease = null;
    }

    @Override
    public final String toString()
    {
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).
                append("lease", lease).
                toString();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static LeaseManager getInstance()
    {
        if (LeaseManager.instance == null)
        {
            LeaseManager.instance = new LeaseManager();
        }
        return LeaseManager.instance;
    }

    public Licensing.ActivationException getLastError()
    {
        return getClient().getLastError();
    }

    @Override
    public void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event)
    {
        logger.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);
        recordStatistics(event);
    }

    public void heartbeat()
    {
        getClient().heartbeat();
    }

    public String getLicenseUrl()
    {
        return getClient().getLicenseUrl();
    }

    private void loadFeatures(final LicenseServerClient lsClient)
    {
        if (lsClient == null)
        {
            return;
        }
        // Feature loading runs on the executor, so this returns before the features are known.
        // Until they load, hasBulkStatistics returns false.
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                loadClientFeatures(lsClient);
            }
        });
    }

    private void loadClientFeatures(final LicenseServerClient lsClient) {
        final Set<String> features = lsClient.getFeatures();

        this.clientFeatures.put(lsClient.getServerUrl(), features);
        logger.info("Loaded client features for url: {} -> {}", lsClient.getServerUrl(), features);

        // bulk statistics depends on client features
        LeaseStorage.setBulkStatistics(hasBulkStatistics());

        // Called after the features are stored, so the bulk check inside scheduleStatistics can
        // see them.
        scheduleStatistics(lsClient);
    }

    private void scheduleStatistics(LicenseServerClient client) {
        if (refreshTask.get() != null) {
            // already running (probably)
            return;
        }
        if (lease == null || !lease.isValid()) {
            // invalid lease cannot use bulk statistics
            return;
        }

        if (!hasBulkStatistics()) {
            // server does not support bulk statistics
            return;
        }

        // First run at once, then 15 minutes after each run ends.
        final ScheduledFuture<?> task = executor.scheduleWithFixedDelay(
                new BulkStatisticsTask(client),
                0, 15, TimeUnit.MINUTES
        );

        if (!refreshTask.compareAndSet(null, task)) {
            // race hazard
            // something else updated the value for us
            task.cancel(true);
        }
    }

    private boolean hasBulkStatistics()
    {
        final LicenseServerClient client = this.client.get();
        if (client == null)
        {
            return false;
        }
        // Lookup by the current client's URL, so features loaded for a replaced client are
        // ignored.
        final Set<String> features = this.clientFeatures.get(client.getServerUrl());
        if (features == null)
        {
            return false;
        }
        return features.contains("bulk-statistics");
    }

    /**
     * Returns license server client ready for usage.
     *
     * @param url - license server URL
     * @return configured LicenseServerClient
     * @throws IllegalStateException if the client is not configured
     */
    private static LicenseServerClient createClient(String url)
    {
        final LicenseServerClient client = new LicenseServerClient(url);
        if (client.isConfigured())
        {
            return client;
        }
        // A client that is not configured is closed before the exception is thrown.
        client.close();
        throw new IllegalStateException("LS client not configured. " + url);
    }

    private void replaceClient(LicenseServerClient client) {
        LicenseServerClient oldClient = this.client.get();
        if (oldClient != null)
        {
            oldClient.close();
        }
        // The statistics task belongs to the old client, so it is cancelled here; loadFeatures may
        // schedule a new one for the new client.
        ScheduledFuture<?> task = this.refreshTask.get();
        if (task != null) {
            task.cancel(true);
            this.refreshTask.set(null);
        }
        this.client.set(client);
        // loadFeatures returns at once for null, so replaceClient(null) only closes the old client
        // and cancels the task.
        loadFeatures(client);
    }

    private LicenseServerClient getClient()
    {
        LicenseServerClient c = client.get();
        if (c != null)
        {
            return c;
        }
        // Falls back to the configured server URL; replaceClient also starts feature loading for
        // it.
        final LicenseServerClient conf = createClient(com.talnolio.javarebel.conf.LicenseServerConf.getUrl());
        replaceClient(conf);
        return conf;
    }

    private void scheduleUpdater(Runnable run, int repeatInterval, TimeUnit unit)
    {
        logger.debug("scheduling lease updater: {}, {}, runnable: {}", repeatInterval, unit, run);
        executor.scheduleWithFixedDelay(run, repeatInterval, repeatInterval, unit);
    }

    private synchronized void destroy()
    {
        replaceClient(null);
        executor.shutdown();
        lease = null;
        clientFeatures.clear();
        // The next getInstance call builds a fresh manager with a new executor.
        instance = null;
    }
}
