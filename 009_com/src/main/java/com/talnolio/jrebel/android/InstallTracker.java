package com.talnolio.jrebel.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the current service installation and its cause.
 */
public class InstallTracker {

  private static final Logger logger = LoggerFactory.getLogger(InstallTracker.class);

  /**
   * Additional information about installation event.
   */
  public static class InstallEvent {

    public final StartReason reason;

    /** Time of the event. */
    public final long time;

    /**
     * Null until getStartedAt is first called; boxed so that "unset" is told apart from zero.
     */
    private Long startedAt;

    public InstallEvent(StartReason reason, long time) {
      this.reason = reason;
      this.time = time;
    }

    /** Returns the time of the first call to this method. */
    public final synchronized long getStartedAt() {
      // Synchronized, so concurrent first calls agree on a single timestamp.
      if (startedAt == null) {
        startedAt = System.currentTimeMillis();
      }
      return startedAt;
    }

  }

  /** Installation event with two additional timestamps. */
  public static final class TimedInstallEvent extends InstallEvent {

    public TimedInstallEvent(StartReason reason, long time, long crashTime, long restartTime) {
      super(reason, time);
      this.crashTime = crashTime;
      this.restartTime = restartTime;
    }

    public final long crashTime;
    public final long restartTime;

  }

  /**
   * Volatile, so readers on other threads see the latest event; null means no installation is
   * tracked.
   */
  public volatile InstallEvent current;

  public final void start(InstallEvent event) {
    // A null event clears the current one without logging.
    current = event;
    if (event != null) {
      logger.debug("Started installation because of {}", event.reason);
    }
  }


  public enum StartReason {
    Startup,
    ClassHierarchyChanged,
    ClassProcessingError,
    ApplyChangesDuringCrash,
    RestartAfterCrash,
    Reconnect
  }

}
