/*
 * Produces a usable license lease, returning a still-valid lease from local storage when there is
 * one and otherwise running a chain of update steps against a LicenseClient. LeaseState carries
 * the starting lease through the chain: a renewal, two requests for a new lease, and a last
 * request that can fall back to the existing lease. Each step runs only while no earlier step has
 * returned a lease. A failing step sleeps before the next one, and only the last step lets a
 * ServerException escape. Whether a new lease is offline (saved locally, with a clamped duration)
 * or online depends on the keep-offline preference, which a step may switch off partway through.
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

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final LicenseClient licenseClient;

  LeaseUpdater(LicenseClient licenseClient) {
    this.licenseClient = licenseClient;
  }

  /**
   * The lease passed in is only the starting point: a valid stored lease wins outright, and after
   * that the chain decides the result, which is never null because the last step either returns a
   * lease or throws.
   */
  @Nonnull
  public final Lease updateLease(@Nullable Lease lease) throws ServerException, Licensing.ActivationException {
    {
      final Lease offlineLease = loadOfflineLease();

      if (offlineLease != null) {
        return offlineLease;
      }
    }

    // A lease marked offline is dropped here, so only an online lease goes on to renewal and any
    // other case starts from null.
    lease = discardIfExpired(lease);

    log.info("Trying to update lease with the License Server. {}", lease);

    long startTime = System.currentTimeMillis();

    // Every step receives the same starting lease, because LeaseState only replaces it once a step
    // succeeds and skips all later steps after that. If renewal and both recoveries return null,
    // fallbackToExistingLease decides the outcome.
    lease = LeaseState
      .ofStale(lease)
      .updateIfNeeded(this::renewLease)
      .updateIfNeeded(this::recoverOnce)
      .updateIfNeeded(this::recoverTwice)
      .updateIfNeeded(this::fallbackToExistingLease)
      .getLease();

    log.info(
      "Lease updated in {}ms (lease = {}).",
      System.currentTimeMillis() - startTime,
      lease
    );

    return lease;
  }


  @Nullable
  private static Lease discardIfExpired(@Nullable Lease lease) {
    if (lease != null && lease.isOffline()) {
      log.info("Offline lease information lost - will get new lease");
      lease = null;
    }

    return lease;
  }

  /**
   * Returns null when there is nothing to renew or when the server fails. An ActivationException
   * is not caught, so it stops the whole chain.
   */
  @Nullable
  private Lease renewLease(@Nullable Lease lease) throws Licensing.ActivationException {
    if (lease == null) {
      return null;
    }

    try {
      return licenseClient.updateLease(lease);
    } catch (ServerException e) {
      log.info("Lease update failed for '{}', {}", lease, e.getMessage());
    }

    // Pauses 3 seconds after a server failure before the first recovery attempt.
    ThreadSleeper.sleep2(TimeUnit.SECONDS.toMillis(3));

    return null;
  }

  @Nullable
  private Lease recoverOnce(@Nullable Lease lease) throws Licensing.ActivationException {
    return recoverLease(lease, 1);
  }

  @Nullable
  private Lease recoverTwice(@Nullable Lease lease) throws Licensing.ActivationException {
    return recoverLease(lease, 2);
  }


  /**
   * The attempt number (1 or 2) only appears in the log.
   */
  @Nullable
  private Lease recoverLease(@Nullable Lease lease, int attempt) throws Licensing.ActivationException {
    if (lease != null) {
      log.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, attempt);
    }

    try {
      return acquireNewLease();
    } catch (Licensing.ActivationException e) {
      // For fault code 25, keep-offline is turned off and null is returned with no pause, so the
      // next step asks for an online lease. Any other activation fault is rethrown and ends
      // updateLease.
      if (e.getFaultCode() == 25) {
        log.info("Offline leases forbidden - switching off keep-offline");
        LicensePreferences.setLicensingKeepOffline(false);
        return null;
      } else {
        throw e;
      }
    } catch (ServerException e) {
      log.info("First lease create failed: {}", e.getMessage());
    }

    // Pauses 5 seconds after a server failure before the next step.
    ThreadSleeper.sleep2(TimeUnit.SECONDS.toMillis(5));

    return null;
  }

  /**
   * Asks for a new lease one last time. On a server failure it reuses the starting lease if that
   * lease is valid at this moment, and otherwise rethrows so the caller sees the failure.
   */
  @Nonnull
  private Lease fallbackToExistingLease(@Nullable Lease lease) throws Licensing.ActivationException, ServerException {
    try {
      return acquireNewLease();
    } catch (ServerException e) {
      if (lease != null && lease.isValidNow()) {
        log.warn("Lease updates failed, but existing lease was still valid - using that one.");
        return lease;
      }
      log.warn("Lease update FAILED! License Server licensing will now expire!");
      throw e;
    }
  }

  /**
   * Holds the lease and a flag saying whether a step has produced it. ofStale starts with the flag
   * false, and the first non-null step result becomes ofUpdated.
   */
  static final class LeaseState {

    private final Lease lease;
    private final boolean updated;

    private static LeaseState ofUpdated(@Nonnull Lease lease) {
      return new LeaseState(lease, true);
    }

    private static LeaseState ofStale(@Nullable Lease lease) {
      return new LeaseState(lease, false);
    }

    private LeaseState(Lease lease, boolean updated) {
      this.lease = lease;
      this.updated = updated;
    }

    private boolean isUpdated() {
      return updated;
    }

    private Lease getLease() {
      return lease;
    }

    /**
     * Once updated is true, the remaining steps are not called at all. A null result keeps this
     * state unchanged, so the next step sees the original lease.
     */
    private LeaseState updateIfNeeded(LeaseUpdateStep step) throws ServerException, Licensing.ActivationException {
      if (updated) {
        return this;
      }

      Lease result = step.update(lease);

      if (result == null) {
        return this;
      }

      return ofUpdated(result);
    }
  }

  private interface LeaseUpdateStep {
    Lease update(Lease lease) throws ServerException, Licensing.ActivationException;
  }

  /**
   * The preference is read on every call, so a change made by recoverLease takes effect for the
   * very next request.
   */
  private Lease acquireNewLease() throws ServerException, Licensing.ActivationException {
    if (keepOfflineEnabled()) {
      return acquireOfflineLease();
    } else {
      return acquireOnlineLease();
    }
  }

  private static boolean keepOfflineEnabled() {
    return LicensePreferences.isLicensingKeepOffline();
  }

  @Nonnull
  private Lease acquireOfflineLease() throws ServerException, Licensing.ActivationException {
    Lease lease = licenseClient.createLease(offlineLeaseDuration(), true);
    // The lease is saved locally before it is returned, so loadOfflineLease can find it on a later
    // updateLease call.
    lease.saveOffline();
    log.info("Offline lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  /**
   * The configured value is clamped to the range 1 to 15: 0 becomes 1, 30 becomes 15, and 7 is
   * used when the key is unset.
   */
  private static int offlineLeaseDuration() {
    int duration = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
    duration = Math.max(duration, 1);
    duration = Math.min(duration, 15);
    return duration;
  }

  @Nonnull
  private Lease acquireOnlineLease() throws ServerException, Licensing.ActivationException {
    Lease lease = licenseClient.createOnlineLease();
    log.info("Online lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  @Nullable
  private static Lease loadOfflineLease() {
    Lease offline = Lease.loadOffline();
    if (offline != null) {
      if (offline.isValidNow()) {
        log.info("Lease : {}", offline);
        return offline;
      }
      // A stored lease that is no longer valid is cleared, so it is not loaded again.
      LicensePreferences.clearLease();
    } else {
      log.trace("No offline lease found from local storage");
    }

    return null;
  }

  /**
   * Declares status-code constants whose string values equal their names, along with lease
   * lifecycle operations for implementers.
   */
  public interface LicenseService {
    String SUCCESS = "SUCCESS";
    String SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
    String OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
    String SIGNATURE_ERROR = "SIGNATURE_ERROR";
    String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    String MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
    String EMAIL_REQUIRED = "EMAIL_REQUIRED";
    String INVALID_SUBNET = "INVALID_SUBNET";
    String OPTIMISTIC_LOCKING_EXCEPTION = "OPTIMISTIC_LOCKING_EXCEPTION";
    String LEASE_EXPIRED = "LEASE_EXPIRED";
    String INVALID_EMAIL = "INVALID_EMAIL";
    String SEAT_RESERVED = "SEAT_RESERVED";
    String SEAT_RESERVED_LESS_THAN_A_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
    String SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";
    String EMAILS_DONT_MATCH = "EMAILS_DONT_MATCH";
    String REBEL_USER_BLOCKED = "REBEL_USER_BLOCKED";
    String REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
    String REBEL_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
    String REBEL_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
    String REBEL_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
    String REBEL_CLIENT_NEW = "REBEL_CLIENT_NEW";
    String CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
    String REBEL_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";

    Lease requestLease();

    boolean isActive();

    boolean isValid();

    void deactivate();

    void release();

    LicenseStatus getStatus();

    void refresh();
  }
}
