/*
 * Obtains a lease for the License Server client. A still-valid offline lease from local storage is
 * returned at once. Otherwise up to four steps run in a fixed order: update the current lease,
 * create a new lease twice, then a last create that may fall back to the old lease. Each step
 * returns null to hand over to the next one, and LeaseResult stops the chain at the first lease
 * produced. Every lease taken from the server passes through the LeaseRefresher, and offline
 * leases are also stored locally.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class LeaseUpdater
{
    /**
     * Logger shared by the static and instance methods here, under the same "Licensing-LS"
     * category that LeaseManager uses.
     */
    private static final LicensingLogger fetch = LicensingLoggerFactory.getInstance("Licensing-LS");
    private final LicenseServerClient client;
    private final LeaseRefresher refresher;

    LeaseUpdater(LicenseServerClient client, LeaseRefresher refresher)
    {
        this.client = client;
        this.refresher = refresher;
    }

    @Nonnull
    public final Lease acquireLease(@Nullable final Lease lease) throws LeaseException, Licensing.ActivationException
    {
        Lease result = null;
        result = loadOfflineLease();
        if (result != null)
        {
            return result;
        }
        // This point is reached only after loadOfflineLease found no valid stored lease, so an
        // offline lease held in memory is dropped and the chain starts from null; an online lease
        // is kept for updateLease.
        result = keepIfOnline(lease);
        fetch.info("Trying to update lease with the License Server. {}", result);
        long startedAt = System.currentTimeMillis();
        // A failed step returns the same LeaseResult, so every step receives the lease left by
        // keepIfOnline, not an output of an earlier step. For example, if updateLease yields null
        // and recoverLease yields a lease, createOnlineLease and retryLease are never called. If
        // the first three steps all yield null, retryLease either returns a lease or throws.
        result = LeaseResult.notRenewed(result)
                .renewIfNeeded(this::updateLease)
                .renewIfNeeded(this::recoverLease)
                .renewIfNeeded(this::createOnlineLease)
                .renewIfNeeded(this::retryLease)
                .getLease();
        fetch.info("Lease updated in {}ms (lease = {}).", System.currentTimeMillis() - startedAt, result);
        return result;
    }

    @Nullable
    private static Lease keepIfOnline(@Nullable Lease lease)
    {
        if (lease != null && lease.isOffline())
        {
            fetch.info("Offline lease information lost - will get new lease");
            lease = null;
        }
        return lease;
    }

    @Nullable
    final Lease updateLease(@Nullable Lease lease) throws Licensing.ActivationException
    {
        // With no current lease there is nothing to update, and null passes control to
        // recoverLease.
        if (lease == null)
        {
            return null;
        }
        try
        {
            // The server's updated lease goes through the refresher, which may hand back a
            // different lease, for instance a migrated one.
            return refreshLease(client.updateLease(lease));
        }
        catch (LeaseException e)
        {
            fetch.info("Lease update failed for '{}', {}", lease, e.getMessage());
            // After a failed update the chain pauses 3 seconds before the next attempt.
            Sleeper.sleep(TimeUnit.SECONDS.toMillis(3L));
        }
        return null;
    }

    @Nullable
    private Lease recoverLease(@Nullable Lease lease) throws Licensing.ActivationException
    {
        // The number is used only in the log message; createOnlineLease makes the same attempt
        // with 2.
        return fetchLease(lease, 1);
    }

    @Nullable
    private Lease createOnlineLease(@Nullable Lease lease) throws Licensing.ActivationException
    {
        return fetchLease(lease, 2);
    }

    @Nullable
    final Lease fetchLease(@Nullable Lease lease, int i) throws Licensing.ActivationException
    {
        if (lease != null)
        {
            fetch.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, i);
        }
        try
        {
            return createLease();
        }
        catch (Licensing.ActivationException ae)
        {
            // On fault code 25 the keep-offline flag is cleared and null is returned, so the next
            // step's createLease asks for an online lease instead of an offline one. Any other
            // activation fault propagates and ends the whole chain.
            if (ae.getFaultCode() == 25)
            {
                fetch.info("Offline leases forbidden - switching off keep-offline");
                LeaseStorage.setKeepOffline(false);
                return null;
            }
            throw ae;
        }
        catch (LeaseException e)
        {
            // A LeaseException is logged and swallowed after a 5 second pause, leaving the next
            // step to try again.
            fetch.info("First lease create failed: {}", e.getMessage());
            Sleeper.sleep(TimeUnit.SECONDS.toMillis(5L));
        }
        return null;
    }

    @Nonnull
    final Lease retryLease(@Nullable Lease lease) throws Licensing.ActivationException, LeaseException
    {
        try
        {
            // Unlike fetchLease, this last attempt does not swallow a LeaseException.
            return createLease();
        }
        catch (LeaseException e)
        {
            // Failed steps do not change the lease, so this is the lease acquireLease started
            // with. If it has not expired yet, it is kept instead of failing.
            if (lease != null && lease.isValid())
            {
                fetch.warn("Lease updates failed, but existing lease was still valid - using that one.");
                return lease;
            }
            fetch.warn("Lease update FAILED! License Server licensing will now expire!");
            throw e;
        }
    }

    private Lease createLease() throws LeaseException, Licensing.ActivationException
    {
        // The stored keep-offline flag picks the kind of lease. fetchLease may clear it between
        // attempts, so later calls here can switch to online leases.
        if (isOfflineAllowed())
        {
            return createOfflineLease();
        }
        return createOnlineLeaseFromServer();
    }

    private static boolean isOfflineAllowed()
    {
        return LeaseStorage.isKeepOffline();
    }

    @Nonnull
    private Lease refreshLease(Lease lease)
    {
        return refresher.refresh(lease);
    }

    @Nonnull
    private Lease createOfflineLease() throws LeaseException, Licensing.ActivationException
    {
        // The second argument sits in the same place as the autoRenew flag that
        // LeaseManager.goOfflineInternal passes, so leases created here ask for auto-renewal.
        Lease lease = client.requestOfflineLease(offlineDurationDays(), true);
        lease = refreshLease(lease);
        // The lease is stored after the refresher runs, so the saved copy is the one
        // loadOfflineLease will find on the next call.
        lease.storeOffline();
        fetch.info("Offline lease successfully acquired. Lease: {}", lease);
        return lease;
    }

    private static int offlineDurationDays()
    {
        int daysToLease = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
        // The configured days are clamped to 1..15, default 7. A setting of 0 gives 1, and 30
        // gives 15.
        return Math.min(Math.max(daysToLease, 1), 15);
    }

    @Nonnull
    private Lease createOnlineLeaseFromServer() throws LeaseException, Licensing.ActivationException
    {
        final Lease lease = refreshLease(client.requestOnlineLease());
        fetch.info("Online lease successfully acquired. Lease: {}", lease);
        return lease;
    }

    @Nullable
    private static Lease loadOfflineLease()
    {
        Lease result = null;
        Lease valid = Lease.loadOffline();
        if (valid == null)
        {
            fetch.trace("No offline lease found from local storage");
        }
        else if (valid.isValid())
        {
            result = valid;
            fetch.info("Lease : {}", valid);
        }
        else
        {
            // An expired stored lease is deleted and null is returned, so acquireLease goes on to
            // the server chain.
            LeaseStorage.clearOfflineLease();
        }
        return result;
    }

    /**
     * Immutable pair of a lease and whether some step of the chain produced it. renewIfNeeded
     * never mutates an instance; it returns this or a new one.
     */
    static final class LeaseResult
    {
        private final Lease lease;
        private final boolean renewed;

        private static LeaseResult renewed(@Nonnull Lease lease)
        {
            return new LeaseResult(lease, true);
        }

        private static LeaseResult notRenewed(@Nullable Lease lease)
        {
            return new LeaseResult(lease, false);
        }

        private LeaseResult(Lease lease, boolean renewed)
        {
            this.lease = lease;
            this.renewed = renewed;
        }

        private boolean isRenewed()
        {
            return renewed;
        }

        private Lease getLease()
        {
            return lease;
        }

        /**
         * Once renewed, later fetchers are not called. When a fetcher returns null, the same
         * instance is returned with renewed still false, so the next fetcher sees the same input
         * lease.
         */
        private LeaseResult renewIfNeeded(LeaseUpdater.LeaseFetcher fetcher) throws LeaseException, Licensing.ActivationException
        {
            if (renewed)
            {
                return this;
            }
            Lease lease = fetcher.fetch(this.lease);
            if (lease == null)
            {
                return this;
            }
            return new LeaseResult(lease, true);
        }
    }

    /**
     * Shape of one chain step; the method references updateLease, recoverLease, createOnlineLease
     * and retryLease match it.
     */
    interface LeaseFetcher
    {
        Lease fetch(Lease p0) throws LeaseException, Licensing.ActivationException;
    }

    	/**
    	 * Hook applied to each lease obtained from the server before it is returned or stored.
    	 */
    	public	static	interface		LeaseRefresher
	{
		public	abstract	Lease		refresh			(Lease lease);

	}

}
