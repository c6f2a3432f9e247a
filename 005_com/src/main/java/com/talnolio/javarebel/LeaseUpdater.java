/*
 * Obtains a usable lease, first from local storage and otherwise through a chain of server calls.
 * updateLease returns a stored lease if it verifies and is valid now. Otherwise it drops an
 * offline-flagged input lease and hands the rest to LeaseHolder, where tryUpdate renews that
 * lease, recoverOnce and recoverTwice request a new one, and fallbackLease makes a last request.
 * Every lease from the server passes through the injected LeaseTransform before it is returned.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class LeaseUpdater {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final LicenseServer licenseServer;
  private final LeaseTransform leaseTransformer;

  LeaseUpdater(LicenseServer licenseServer, LeaseTransform leaseTransformer) {
    this.licenseServer = licenseServer;
    this.leaseTransformer = leaseTransformer;
  }

  @Nonnull
  public OfflineLease updateLease(@Nullable OfflineLease lease) throws LeaseException, Licensing.ActivationException {
    // A stored lease that passes the signature and validity checks is returned at once, and the
    // server is not contacted.
    final OfflineLease existingLease = loadOfflineLease();
    if (existingLease != null) {
      return existingLease;
    }
    // An offline-flagged lease that was not found in storage is treated as lost, so the chain
    // starts from null and tryUpdate makes no renewal call.
    final OfflineLease currentLease = discardIfOffline(lease);
    logger.info("Trying to update lease with the License Server. {}", currentLease);
    long start = System.currentTimeMillis();
    // Each step runs only while no new lease has been obtained
    OfflineLease updatedLease = LeaseHolder.forOffline(currentLease)
      .renew(this::tryUpdate)
      .renew(this::recoverOnce)
      .renew(this::recoverTwice)
      .renew(this::fallbackLease)
      .getLease();
    logger.info("Lease updated in {}ms (lease = {}).", System.currentTimeMillis() - start, updatedLease);
    return updatedLease;
  }

  @Nullable
  private static OfflineLease discardIfOffline(@Nullable OfflineLease lease) {
    if (lease != null && lease.isOffline()) {
      logger.info("Offline lease information lost - will get new lease");
      return null;
    } else {
      return lease;
    }
  }

  /**
   * Renews the given lease with the server, and returns null without a call when the lease is
   * null. On a LeaseException it logs, waits 3 seconds and returns null so recoverOnce runs next,
   * while an ActivationException propagates out of updateLease.
   */
  @Nullable
  OfflineLease tryUpdate(@Nullable OfflineLease lease) throws Licensing.ActivationException {
    if (lease != null) {
      try {
        lease = transform(licenseServer.renewLease(lease));
      } catch (LeaseException e) {
        logger.info("Lease update failed for '{}', {}", lease, e.getMessage());
        ThreadSleeper.sleep(TimeUnit.SECONDS.toMillis(3));
        lease = null;
      }
    }
    return lease;
  }

  @Nullable
  private OfflineLease recoverOnce(@Nullable OfflineLease lease) throws Licensing.ActivationException {
    return recoverLease(lease, 1);
  }

  @Nullable
  private OfflineLease recoverTwice(@Nullable OfflineLease lease) throws Licensing.ActivationException {
    return recoverLease(lease, 2);
  }

  /**
   * Requests a brand-new lease and uses the passed lease only for logging; recoverStep appears
   * only in the log message. A recoverable failure returns null so the next step runs.
   */
  @Nullable
  OfflineLease recoverLease(@Nullable OfflineLease lease, int recoverStep) throws Licensing.ActivationException {
    if (lease != null) {
      logger.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, recoverStep);
    }
    try {
      lease = acquireLease();
    } catch (Licensing.ActivationException al) {
      // Fault code 25 switches off keep-offline in LeaseStorage and yields null so the next step
      // can try again; any other fault code is rethrown and ends the whole update.
      if (al.getFaultCode() == 25) {
        logger.info("Offline leases forbidden - switching off keep-offline");
        LeaseStorage.setKeepOffline(false);
        lease = null;
      } else {
        throw al;
      }
    } catch (LeaseException e) {
      logger.info("First lease create failed: {}", e.getMessage());
      // With tryUpdate's 3 seconds, a chain that fails at every step waits up to 13 seconds before
      // fallbackLease makes its request.
      ThreadSleeper.sleep(TimeUnit.SECONDS.toMillis(5));
      lease = null;
    }
    return lease;
  }

  /**
   * Makes one more request for a new lease, and does not catch ActivationException. On a
   * LeaseException it returns the lease the chain started with if that lease is still valid now,
   * and otherwise rethrows to the caller of updateLease. For example, a lease valid until tomorrow
   * that the server can neither renew nor replace is returned as is.
   */
  @Nonnull
  OfflineLease fallbackLease(@Nullable OfflineLease lease) throws Licensing.ActivationException, LeaseException {
    try {
      lease = acquireLease();
    } catch (LeaseException e) {
      if (lease != null && lease.isValidNow()) {
        logger.warn("Lease updates failed, but existing lease was still valid - using that one.");
      } else {
        logger.warn("Lease update FAILED! License Server licensing will now expire!");
        throw e;
      }
    }
    return lease;
  }

  private OfflineLease acquireLease() throws LeaseException, Licensing.ActivationException {
    return isOfflineEnabled() ? acquireOfflineLease() : acquireOnlineLease();
  }

  private static boolean isOfflineEnabled() {
    return LeaseStorage.isOfflineEnabled();
  }

  @Nonnull
  private OfflineLease transform(OfflineLease lease) {
    return leaseTransformer.apply(lease);
  }

  @Nonnull
  private OfflineLease acquireOfflineLease() throws LeaseException, Licensing.ActivationException {
    OfflineLease lease = transform(licenseServer.requestOfflineLease(getOfflineDurationDays(), true));
    logger.info("Offline lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  /**
   * @return the duration of offline lease in days, kept between 1 and 15.
   */
  private static int getOfflineDurationDays() {
    // With the default of 7, a configured 30 becomes 15, and 0 or any negative value becomes 1.
    int duration = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
    return Math.min(Math.max(duration, 1), 15);
  }

  @Nonnull
  private OfflineLease acquireOnlineLease() throws LeaseException, Licensing.ActivationException {
    OfflineLease lease = transform(licenseServer.requestOnlineLease());
    logger.info("Online lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  /**
   * OfflineLease.load already drops a lease whose signature fails. A lease that loads but is not
   * valid now is discarded from storage instead of being returned.
   */
  @Nullable
  private static OfflineLease loadOfflineLease() {
    OfflineLease lease = OfflineLease.load();
    if (lease != null) {
      if (lease.isValidNow()) {
        logger.info("Lease : {}", lease);
        return lease;
      } else {
        LeaseStorage.discardLease();
      }
    } else {
      logger.trace("No offline lease found from local storage");
    }
    return null;
  }

  interface LeaseCall {
    OfflineLease call(OfflineLease offlineLease) throws LeaseException, Licensing.ActivationException;
  }

  static final class LeaseHolder {

    private final OfflineLease lease;
    /**
     * Set only through forOnline, which renew uses for any non-null step result, whatever kind of
     * lease the step returned.
     */
    private final boolean online;

    private static LeaseHolder forOnline(@Nonnull OfflineLease lease) {
      return new LeaseHolder(lease, true);
    }

    private static LeaseHolder forOffline(@Nullable OfflineLease lease) {
      return new LeaseHolder(lease, false);
    }

    private LeaseHolder(OfflineLease lease, boolean online) {
      this.lease = lease;
      this.online = online;
    }

    private boolean isOnline() {
      return online;
    }

    private OfflineLease getLease() {
      return lease;
    }

    private LeaseHolder renew(LeaseCall action) throws LeaseException, Licensing.ActivationException {
      if (online) return this;
      OfflineLease renewResult = action.call(lease);
      // A null result keeps this holder, so the next step still receives the lease the chain
      // started with.
      return renewResult != null ? forOnline(renewResult) : this;
    }
  }

  public interface LeaseTransform {
    OfflineLease apply(OfflineLease input);
  }
}
