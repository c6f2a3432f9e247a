/*
 * Keeps one process-wide licensing status, and tells listeners when it changes. The instance is
 * created lazily on the first call to getInstance(). Its constructor starts a daemon thread that
 * calls licensing.getLicensingStatus() under licenseRefreshLock and then waits
 * delayRefreshIntervalSeconds between calls. New statuses arrive through gotSomeLicensingStatus or
 * updateSomeLicensingStatus, and a status that differs from the last one is stored and sent to
 * every registered listener. The first status that is not loading also reaches each one-shot
 * initial listener once. The wait is 10 seconds while activation is pending and one hour
 * otherwise, and dispose() stops the thread and the lease manager.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {

  /**
   * Obtained from JRebelClientAdapter when the class initialises, so the adapter must be usable
   * before any Watcher code runs.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

  public interface Listener {
    void licenseStatusChanged(LicensingStatus status);
  }

  /**
   * Holder idiom: JVM class initialisation builds INSTANCE exactly once, on the first
   * getInstance() call, with polling switched on.
   */
  private static class LazyHolder {
    private static final Watcher INSTANCE = new Watcher(new JRebelLicensingImpl(), true);
  }

  private final JRebelLicensing licensing;
  /**
   * Seconds the refresh thread waits between polls; 3600 by default, and 10 while activation is
   * pending.
   */
  private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1L);
  /**
   * Millisecond timestamp of when fast polling began; 0 means no fast polling is running.
   */
  private volatile long pollStartTime = 0;

  /**
   * Set before the thread starts, so the loop sees it as non-null; dispose() nulls it to make the
   * loop exit.
   */
  private volatile Thread refreshThread;
  private final Object licenseRefreshLock = new Object();

  /**
   * Used for notifying already created listeners with license status immediately.
   */
  private volatile LicensingStatus lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();

  /**
   * Copy-on-write lists let listeners be added or removed from any thread while a broadcast
   * iterates over them, and addIfAbsent keeps duplicates out.
   */
  protected final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<>();
  protected final CopyOnWriteArrayList<Listener> initialLicenseStatusChangeListeners = new CopyOnWriteArrayList<>();

  /**
   * With poll false no thread is created and refreshThread stays null, so statuses arrive only
   * through updateSomeLicensingStatus.
   */
  protected Watcher(JRebelLicensing licensing, boolean poll) {
    log.info("Watcher starting, isProbablyLicenseServer: {}, self: {}, poll: {}",
        isProbablyLicenseServer(), this, poll);
    this.licensing = licensing;
    if (poll) {
      refreshThread = createRefreshThread();
      refreshThread.start();
    }
  }

  /** Starts polling the licensing status (at the IDE's start). */
  public static void init() {
    getInstance();
  }

  /** Tells the listeners about a status a licensing action got. */
  public static void gotSomeLicensingStatus(LicensingStatus status) {
    getInstance().updateSomeLicensingStatus(status);
  }

  public static Watcher getInstance() {
    return LazyHolder.INSTANCE;
  }

  private Thread createRefreshThread() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!Thread.currentThread().isInterrupted()) {
          // A null field means dispose() has run, so the loop breaks instead of polling again.
          if (refreshThread != null) {
            synchronized (licenseRefreshLock) {
              try {
                refreshLicenseStatus();
              } catch (Exception e) {
                log.error(e);
              }
              try {
                log.trace("waiting for {} sec", delayRefreshIntervalSeconds);
                // wait releases the lock and returns on timeout or on notifyAll from
                // wakeupInstance, so a changed interval takes effect at once. An interrupt re-sets
                // the flag, and that ends the while condition.
                licenseRefreshLock.wait(TimeUnit.SECONDS.toMillis(delayRefreshIntervalSeconds));
              } catch (InterruptedException ie) {
                log.info("Watcher shutting down");
                Thread.currentThread().interrupt();
              }
            }
          } else {
            log.info("Watcher disposed, stopping refreshThread");
            break;
          }
        }
      }
    }, "rebel-lwatch");
    // Daemon, so this thread never keeps the JVM alive on its own.
    thread.setDaemon(true);
    return thread;
  }

  public JRebelLicensing getLicensing() {
    log.debug("getLicensing.in {}", getClass().getName());
    return licensing;
  }

  private boolean isProbablyLicenseServer() {
    // Compares the configured preferred-license value with 1; the result is used only in the
    // startup log line.
    return 1 == JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault()
        .intValue();
  }


  public void listenForInitialLicenseStatus(Listener listener) {
    log.debug("listenForInitialLicenseStatus {}", listener);
    initialLicenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange {}", listener);
    getInstance().licenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener {}", listener);
    getInstance().licenseStatusChangeListeners.remove(listener);
  }

  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");
    // The returned status is not used here.
    licensing.getLicensingStatus();
  }

  public void updateSomeLicensingStatus(@Nullable LicensingStatus status) {
    log.trace("updateSomeLicensingStatus() {}", status);
    // A null status is ignored entirely, and even the fast-poll age check below is skipped.
    if (status == null) {
      return;
    }
    updateLicensingState(status);
  }

  /**
   * Synchronized so that the compare-and-store of lastLicensingStatus and the listener broadcasts
   * are serialized across threads. Listeners therefore run while holding this monitor.
   */
  private synchronized void updateLicensingState(@NotNull LicensingStatus status) {
    if (!status.equals(lastLicensingStatus)) {
      log.debug("detected change in license. notifying listeners");

      log.debug("previous: {}", lastLicensingStatus);
      log.debug("new: {}", status);

      licenseStatusChanged(status);
    }

    if (pollStartTime != 0) {
      // toMinutes truncates, so 25 min 59 s gives 25 and keeps polling, while 26 min gives 26 > 25
      // and falls back to hourly. Waiting threads are not woken, so a pending 10-second wait
      // finishes first.
      long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
      log.trace("poller age is {} minutes", age);
      if (age > 25) {
        pollStartTime = 0l;
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1L);
        log.trace("poller stopped");
      }
    }
  }

  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);
    // Stored before the broadcast, so a listener calling getLastLicensingStatus() sees the new
    // value.
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    broadcastLicensingStatusChange(licenseStatusChangeListeners, newStatus);

    sendStatusChangeToInitialListenersAndRemove(newStatus);
  }

  private void sendStatusChangeToInitialListenersAndRemove(LicensingStatus newStatus) {
    // A loading status is not a real result, so one-shot listeners keep waiting for a later
    // status.
    if (newStatus.isLoading() || initialLicenseStatusChangeListeners.isEmpty()) {
      return;
    }

    // The listeners are copied and the list is cleared before calling them, so each initial
    // listener is notified at most once.
    List<Listener> initialStatusListeners = new ArrayList<>(initialLicenseStatusChangeListeners);
    initialLicenseStatusChangeListeners.clear();

    broadcastLicensingStatusChange(initialStatusListeners, newStatus);
  }

  private void broadcastLicensingStatusChange(List<Listener> statusChangeListeners, LicensingStatus newStatus) {
    // Each listener's exception is logged and swallowed, so one failing listener does not stop the
    // rest.
    for (Listener listener : statusChangeListeners) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus status) {
    long oldDelay = delayRefreshIntervalSeconds;

    if (status.isActivationPending()) {
      delayRefreshIntervalSeconds = 10l;
      pollStartTime = System.currentTimeMillis();
    } else {
      delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1L);
      pollStartTime = 0;
    }

    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);

    // The refresh thread is woken only when the delay actually changed. For example, going from
    // 3600 to 10 s makes the thread stop its hour-long wait, poll immediately and then wait 10 s.
    if (oldDelay != delayRefreshIntervalSeconds) {
      wakeupInstance();
    }

  }

  @NotNull
  public static LicensingStatus getLastLicensingStatus() {
    return getInstance().lastLicensingStatus;
  }

  @Nullable
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    // May be null when the status carries no license.
    return getLastLicensingStatus().license;
  }

  private void wakeupInstance() {
    // notifyAll needs the monitor. If the refresh thread is inside refreshLicenseStatus, this
    // blocks until that thread reaches wait.
    synchronized (licenseRefreshLock) {
      licenseRefreshLock.notifyAll();
    }
  }

  public static boolean hasValidLicense() {
    return getLastLicensingStatus().isValid();
  }

  public void dispose() {
    log.info("Disposing of watcher: {}", this);
    // Listeners are cleared first, so no notifications go out during shutdown.
    licenseStatusChangeListeners.clear();
    initialLicenseStatusChangeListeners.clear();

    wakeupInstance();

    Thread refreshThread = this.refreshThread;
    if (refreshThread != null) {
      this.refreshThread = null;
      // The field is nulled before the interrupt, so the loop exits either through the interrupt
      // flag or through the null check.
      refreshThread.interrupt();
      try {
        refreshThread.join(500L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }

      // If the thread is still running after 500 ms this throws, and stopLeaseManager below is
      // then not reached.
      if (refreshThread.isAlive()) {
        throw new IllegalStateException("refreshThread did not stop when interrupted");
      }
    }

    try {
      licensing.stopLeaseManager();
      log.info("LeaseManager stopped");
    } catch (Throwable ex) {
      log.error("Couldn't stop LeaseManager", ex);
    }
  }

  public static void listenForRealLicenseStatusOnce(Listener listener) {
    LicensingStatus lastLicensingStatus = getLastLicensingStatus();
    // A real status already known is delivered immediately on the caller's thread; otherwise the
    // listener is parked as a one-shot initial listener.
    if (!lastLicensingStatus.isLoading()) {
      listener.licenseStatusChanged(lastLicensingStatus);
    } else {
      getInstance().listenForInitialLicenseStatus(listener);
    }
  }

  public static void listenForRealLicenseStatus(Listener listener) {
    // The listener is registered before the current status is delivered, so changes that happen in
    // between are not missed.
    listenForLicenseChange(listener);
    listener.licenseStatusChanged(getLastLicensingStatus());
  }
}
