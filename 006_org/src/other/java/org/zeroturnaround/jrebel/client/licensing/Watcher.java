/*
 * Keeps the last known licensing status and notifies listeners when it changes. Class
 * initialization creates one instance, which starts a daemon thread that asks the licensing CLI
 * for status at each interval. New statuses arrive through gotSomeLicensingStatus, which compares
 * each with the last one and, on a change, adjusts the interval and broadcasts it. A pending
 * activation shortens the interval to 10 seconds for about 25 minutes before it returns to one
 * hour.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);
  /**
   * A null here is the stop signal the refresh loop checks on each pass; dispose sets it.
   */
  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>(new Watcher());
  private final JRebelLicensing licensing = new JRebelLicensingCLI();
  private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
  /**
   * Zero means fast polling is off; otherwise it holds the time fast polling began, which caps it
   * at 25 minutes.
   */
  private volatile long pollStartTime = 0L;
  private final Thread refreshThread;
  /**
   * The refresh thread waits on this monitor, and a notify on it ends the current wait early so a
   * new interval takes effect at once.
   */
  private final Object licenseRefreshLock = new Object();
  private volatile LicensingStatus lastLicensingStatus;
  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();
  private final CopyOnWriteArrayList<Listener> initialLicenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();

  private Watcher() {
    log.info("Watcher starting, isProbablyLicenseServer: {}, self: {}", isProbablyLicenseServer(), this);
    this.lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    this.refreshThread = createRefreshThread();
    this.refreshThread.start();
  }

  private static Thread createRefreshThread() {
    final Thread refreshThreadCandidate = new Thread(new Runnable() {
      @Override
      public void run() {
        // wait releases the lock, which lets wakeupInstance enter and notify; that ends the wait
        // early and starts the next refresh pass.
        while (!Thread.currentThread().isInterrupted()) {
          final Watcher watcher = instance.get();
          if (watcher == null) {
            log.info("Watcher disposed, stopping refreshThread");
            break;
          }
          synchronized (watcher.licenseRefreshLock) {
            try {
              watcher.refreshLicenseStatus();
            } catch (Exception e) {
              log.error(e);
            }
            try {
              log.trace("waiting for {} sec", watcher.delayRefreshIntervalSeconds);
              // The interval is read again on each pass: 3600000 ms normally, or 10000 ms while an
              // activation is pending.
              watcher.licenseRefreshLock.wait(TimeUnit.SECONDS.toMillis(watcher.delayRefreshIntervalSeconds));
            } catch (InterruptedException e) {
              log.info("Watcher shutting down");
              Thread.currentThread().interrupt(); 
              // restoring the interrupt flag ends the loop
            }
          }
        }
      }
    }, "rebel-lwatch");
    refreshThreadCandidate.setDaemon(true);
    return refreshThreadCandidate;
  }

  /**
   * Calling it forces class initialization, which creates the instance and starts the refresh
   * thread.
   */
  public static void init() {
    // no-op, just initializes the class
  }

  static JRebelLicensing getLicensing() {
    return instance.get().licensing;
  }

  private boolean isProbablyLicenseServer() {
    return 1 == JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
  }

  public static void listenForInitialLicenseStatus(Listener listener) {
    log.debug("listenForInitialLicenseStatus {}", listener);
    instance.get().initialLicenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange {}", listener);
    instance.get().licenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener {}", listener);
    instance.get().licenseStatusChangeListeners.remove(listener);
  }

  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");
    // The returned status is discarded here; the stored state changes only through
    // gotSomeLicensingStatus.
    licensing.getLicensingStatus();
  }

  public static void gotSomeLicensingStatus(@Nullable LicensingStatus licensingStatus) {
    log.trace("gotSomeLicensingStatus() {}", licensingStatus);
    // Null statuses are ignored, which keeps lastLicensingStatus non-null.
    if (licensingStatus == null) {
      return;
    }
    instance.get().updateLicensingState(licensingStatus);
  }

  private synchronized void updateLicensingState(@NotNull LicensingStatus licensingStatus) {
    // An equal status notifies no one, but it still counts toward ageing the fast poller below.
    if (!licensingStatus.equals(lastLicensingStatus)) {
      log.debug("detected change in license. notifying listeners");
      log.debug("previous: {}", lastLicensingStatus);
      log.debug("new: {}", licensingStatus);
      licenseStatusChanged(licensingStatus);
    }

    if (pollStartTime != 0) {
      // Minutes are truncated, so with polling started at 0 the reset happens on the first update
      // at 26 minutes or later; it restores the one-hour interval without waking the thread.
      long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
      log.trace("poller age is {} minutes", age);
      if (age > 25L) {
        pollStartTime = 0;
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        log.trace("poller stopped");
      }
    }
  }

  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);
    // The status is stored before broadcasting, so listeners that call getLastLicensingStatus see
    // the new value.
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);


    broadcastLicensingStatusChange(licenseStatusChangeListeners, newStatus);
    sendStatusChangeToInitialListenersAndRemove(newStatus);
  }

  private void sendStatusChangeToInitialListenersAndRemove(LicensingStatus newStatus) {
    if (newStatus.isLoading() || initialLicenseStatusChangeListeners.isEmpty()) {
      return;
    }
    // The list is copied and cleared before notifying, so each initial listener runs at most once;
    // listeners added during the broadcast wait for the next change.
    List<Listener> initialStatusListeners = new ArrayList<Listener>(initialLicenseStatusChangeListeners);
    // clear the listeners
    initialLicenseStatusChangeListeners.clear();
    // and notify
    broadcastLicensingStatusChange(initialStatusListeners, newStatus);
  }

  private void broadcastLicensingStatusChange(List<Listener> statusChangeListeners, LicensingStatus newStatus) {
    // A listener that throws is logged and does not stop the others.
    for (Listener boxLicenseStatusChangeListener : statusChangeListeners) {
      try {
        boxLicenseStatusChangeListener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus status) {
    long oldDelay = delayRefreshIntervalSeconds;
    // Each changed pending status restarts the 25-minute window, and any other status returns the
    // interval to one hour. The thread is woken only when the interval actually changes, for
    // example from 3600 to 10.
    if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
      delayRefreshIntervalSeconds = 10;
      pollStartTime = System.currentTimeMillis();
    } else {
      delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
      pollStartTime = 0;
    }
    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);
    if (oldDelay != delayRefreshIntervalSeconds) {
      wakeupInstance();
    }
  }

  @NotNull
  public static LicensingStatus getLastLicensingStatus() {
    return instance.get().lastLicensingStatus;
  }

  @Nullable
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    return getLastLicensingStatus().license;
  }

  private void wakeupInstance() {
    synchronized (licenseRefreshLock) {
      licenseRefreshLock.notifyAll();
    }
  }

  public static boolean hasValidLicense() {
    return getLastLicensingStatus().isValid();
  }

  /**
   * Clearing the reference first makes the loop exit after it wakes, and the interrupt also ends a
   * wait in progress. If the thread is still alive after 500 ms, an IllegalStateException is
   * thrown.
   */
  private static void dispose() {
    Watcher instance = Watcher.instance.getAndSet(null);
    if (instance == null) {
      return;
    }

    log.info("Disposing of watcher: {}", instance);
    instance.licenseStatusChangeListeners.clear();
    instance.initialLicenseStatusChangeListeners.clear();
    instance.wakeupInstance();
    final Thread refreshThread = instance.refreshThread;
    if (refreshThread != null) {
      refreshThread.interrupt();
      try {
        refreshThread.join(500L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }
      if (refreshThread.isAlive()) {
        throw new IllegalStateException("refreshThread did not stop when interrupted");
      }
    }

  }

  /**
   * If a real status is already known, it is delivered at once on the caller's thread; otherwise
   * the listener is registered as a one-shot initial listener.
   */
  public static void listenForRealLicenseStatusOnce(Listener listener) {
    Watcher watcher = instance.get();
    if (!watcher.lastLicensingStatus.isLoading()) {
      listener.licenseStatusChanged(watcher.lastLicensingStatus);
    } else {
      listenForInitialLicenseStatus(listener);
    }
  }

  /**
   * The listener is registered first and then given the current status, so it always gets one
   * immediate call, which may carry the loading status.
   */
  public static void listenForRealLicenseStatus(Listener listener) {
    listenForLicenseChange(listener);
    listener.licenseStatusChanged(getLastLicensingStatus());
  }

  public interface Listener {
    void licenseStatusChanged(LicensingStatus licensingStatus);
  }
}
