/*
 * Obtains a usable license lease, first from local storage and otherwise from the license server
 * through a fixed sequence of attempts. refreshLease returns a stored offline lease if it is still
 * valid. Otherwise it passes the caller's lease through a LeaseState chain in which each step runs
 * only while no earlier step has produced a lease, so at most one server call per refresh
 * succeeds. The steps are: renew, two attempts to request a brand-new lease, and a final create
 * attempt that may fall back to the caller's lease. Whether new leases are offline depends on the
 * shared keep-offline preference, which a recovery step can switch off partway through the chain.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Holds no state besides the client, so every refresh starts again from local storage and the
 * given lease.
 */
final class LeaseManager2 {
    private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");
    /**
     * Server client used by the renew and acquire steps; it is used only from inside the refresh
     * chain.
     */
    private final LicenseServerClient client;

    LeaseManager2(LicenseServerClient licenseServerClient) {
        this.client = licenseServerClient;
    }

    /**
     * Returns the first lease produced by storage or by the chain. It throws only when every step
     * failed, or when an activation fault other than the offline-forbidden case occurs.
     */
    public final OfflineLease refreshLease(OfflineLease offlineLease) throws LicensingException, Licensing.ActivationException {
        OfflineLease offlineLease2 = findOfflineLease();
        if (offlineLease2 != null) {
            return offlineLease2;
        }
        // An offline lease that was passed in but not found valid in storage is discarded. For
        // example, if storage is empty, the chain starts with null, renewLease returns null
        // without calling the server, and the recovery steps request a new lease.
        OfflineLease offlineLease3 = offlineLease;
        if (offlineLease3 != null && offlineLease3.isOffline()) {
            logger.info("Offline lease information lost - will get new lease", new Object[0]);
            offlineLease3 = null;
        }
        logger.info("Trying to update lease with the License Server. {}", offlineLease3);
        long currentTimeMillis = System.currentTimeMillis();
        // Each step only runs while no fresh lease has been obtained by an earlier one.
        OfflineLease lease = LeaseState.staleLease(offlineLease3).updateIfStale(this::renewLease).updateIfStale(this::retryLeaseOnce).updateIfStale(this::retryLeaseTwice).updateIfStale(this::fallbackLease).getLease();
        logger.info("Lease updated in {}ms (lease = {}).", Long.valueOf(System.currentTimeMillis() - currentTimeMillis), lease);
        return lease;
    }

    /**
     * Gives the same result as the check in refreshLease: an offline lease becomes null, with the
     * same log line, and any other lease, including null, is returned unchanged.
     */
    private static OfflineLease dropLostOfflineLease(OfflineLease offlineLease) {
        if (offlineLease != null && offlineLease.isOffline()) {
            logger.info("Offline lease information lost - will get new lease", new Object[0]);
            return null;
        }
        return offlineLease;
    }

    /**
     * A null lease means there is nothing to renew, and returning null leaves the state stale for
     * the next step. On a licensing failure it waits 3 seconds so that the first recovery request
     * does not follow immediately.
     */
    private OfflineLease renewLease(OfflineLease offlineLease) throws Licensing.ActivationException {
        if (offlineLease == null) {
            return null;
        }
        try {
            return this.client.updateLease(offlineLease);
        } catch (LicensingException e) {
            logger.info("Lease update failed for '{}', {}", offlineLease, e.getMessage());
            ThreadUtil.sleep(TimeUnit.SECONDS.toMillis(3));
            return null;
        }
    }

    private OfflineLease retryLeaseOnce(OfflineLease offlineLease) throws Licensing.ActivationException {
        return recoverLease(offlineLease, 1);
    }

    private OfflineLease retryLeaseTwice(OfflineLease offlineLease) throws Licensing.ActivationException {
        return recoverLease(offlineLease, 2);
    }

    /**
     * The argument i only labels the attempt in the log; both attempts call createLease in the
     * same way. Returning null keeps the chain going, while a rethrown exception ends the whole
     * refresh.
     */
    private OfflineLease recoverLease(OfflineLease offlineLease, int i) throws Licensing.ActivationException {
        if (offlineLease != null) {
            logger.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", offlineLease, Integer.valueOf(i));
        }
        try {
            return createLease();
        } catch (Licensing.ActivationException e) {
            // Fault code 25 is the case the log reports as offline leases being forbidden.
            // Clearing keep-offline makes the next createLease, in the second attempt or the
            // fallback, request an online lease instead.
            if (e.getFaultCode() == 25) {
                logger.info("Offline leases forbidden - switching off keep-offline", new Object[0]);
                LicensePreferences.getInstance().setKeepOffline(false);
                return null;
            }
            throw e;
        } catch (LicensingException e2) {
            logger.info("First lease create failed: {}", e2.getMessage());
            // Waits 5 seconds after an ordinary failure before the next step tries again.
            ThreadUtil.sleep(TimeUnit.SECONDS.toMillis(5));
            return null;
        }
    }

    /**
     * Last step, and the only one that lets a LicensingException escape. It receives the lease the
     * chain started with, because every earlier step returned null. That lease is reused only if
     * isValidNow still holds for it.
     */
    private OfflineLease fallbackLease(OfflineLease offlineLease) throws Licensing.ActivationException, LicensingException {
        try {
            return createLease();
        } catch (LicensingException e) {
            if (offlineLease != null && offlineLease.isValidNow()) {
                logger.warn("Lease updates failed, but existing lease was still valid - using that one.", new Object[0]);
                return offlineLease;
            }
            logger.warn("Lease update FAILED! License Server licensing will now expire!", new Object[0]);
            throw e;
        }
    }

    /**
     * Reads the preference on every call, so a change made by recoverLease applies from the next
     * attempt onward.
     */
    private OfflineLease createLease() throws LicensingException, Licensing.ActivationException {
        if (isOfflineAllowed()) {
            return acquireOfflineLease();
        }
        return acquireOnlineLease();
    }

    private static boolean isOfflineAllowed() {
        return LicensePreferences.getInstance().isKeepOffline();
    }

    private OfflineLease acquireOfflineLease() throws LicensingException, Licensing.ActivationException {
        OfflineLease acquireOfflineLease = this.client.acquireOfflineLease(offlineLeaseDuration(), true);
        // Persisting the lease lets a later refreshLease return it from findOfflineLease without
        // contacting the server.
        acquireOfflineLease.saveOffline();
        logger.info("Offline lease successfully acquired. Lease: {}", acquireOfflineLease);
        return acquireOfflineLease;
    }

    // Configured duration, clamped to the range 1..15.
    private static int offlineLeaseDuration() {
        // Falls back to 7 when the property is unset. For example, 30 becomes min(max(30,1),15) =
        // 15, and 0 becomes 1.
        return Math.min(Math.max(RebelConf.getInteger("rebel.ide.offline_lease_duration", 7), 1), 15);
    }

    private OfflineLease acquireOnlineLease() throws LicensingException, Licensing.ActivationException {
        OfflineLease acquireLease = this.client.acquireLease();
        logger.info("Online lease successfully acquired. Lease: {}", acquireLease);
        return acquireLease;
    }

    /**
     * A stored lease that is no longer valid is cleared through the preferences and null is
     * returned, so the caller goes on to the server path.
     */
    private static OfflineLease findOfflineLease() {
        OfflineLease loadOffline = OfflineLease.loadOffline();
        if (loadOffline != null) {
            if (loadOffline.isValidNow()) {
                logger.info("Lease : {}", loadOffline);
                return loadOffline;
            }
            LicensePreferences.getInstance().clearLease();
            return null;
        }
        logger.trace("No offline lease found from local storage", new Object[0]);
        return null;
    }

    /**
     * Immutable pair of a lease and a flag; fresh marks a lease produced during the current
     * refresh rather than the one passed in.
     */
    private static final class LeaseState {
        private final OfflineLease lease;
        private final boolean fresh;

        private static LeaseState freshLease(OfflineLease offlineLease) {
            return new LeaseState(offlineLease, true);
        }

        private static LeaseState staleLease(OfflineLease offlineLease) {
            return new LeaseState(offlineLease, false);
        }

        private LeaseState(OfflineLease offlineLease, boolean z) {
            this.lease = offlineLease;
            this.fresh = z;
        }

        private boolean isFresh() {
            return this.fresh;
        }

        private OfflineLease getLease() {
            return this.lease;
        }

        /**
         * A null result from the updater keeps this stale state with its original lease, so the
         * next step sees the same input. A non-null result becomes fresh and causes every later
         * call to return immediately. Exceptions from the updater pass straight out of the chain.
         */
        private LeaseState updateIfStale(LeaseUpdater leaseUpdater) throws LicensingException, Licensing.ActivationException {
            if (this.fresh) {
                return this;
            }
            OfflineLease update = leaseUpdater.update(this.lease);
            return update == null ? this : new LeaseState(update, true);
        }
    }

    public interface LeaseSupplier {
        OfflineLease obtainLease();
    }

    /**
     * Matches the step methods' signature, including their checked exceptions, which
     * java.util.function.Function cannot declare; this is what lets method references like
     * this::renewLease be passed.
     */
    private interface LeaseUpdater {
        OfflineLease update(OfflineLease offlineLease) throws LicensingException, Licensing.ActivationException;
    }
}
