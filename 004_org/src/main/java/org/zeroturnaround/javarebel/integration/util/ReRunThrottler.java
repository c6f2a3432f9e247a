package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Lets an action run at most once per check interval.
 */
public class ReRunThrottler {

  private final long interval;
  private long lastRun;

  public ReRunThrottler() {
    this(ConfigurationFactory.getInstance().getCheckInterval());
  }

  public ReRunThrottler(long interval) {
    this.interval = interval;
  }

  /**
   * @return true when the action ran less than an interval ago; otherwise false, and the action counts as run now
   */
  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (lastRun != 0 && now - lastRun < interval) {
      return true;
    }
    lastRun = now;
    return false;
  }
}
