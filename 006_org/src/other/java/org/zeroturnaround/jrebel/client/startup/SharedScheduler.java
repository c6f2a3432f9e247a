/*
 * Owns one single-threaded scheduled executor for client background work. The executor is created
 * on first use through a holder class, and a daily IDE notifications send is registered at that
 * moment. init only forces this creation.
 */
package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.message.IdeNotificationsMessageBuilder;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class SharedScheduler {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SharedScheduler.class);

  private static final class SharedSchedulerHolder {
    private static final SharedScheduler instance = new SharedScheduler();
  }

  public static void init() {
    getExecutor();
  }

  private final ScheduledExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-scheduler-%d");

  private SharedScheduler() {
    log.debug("Scheduling daily tasks");
    // The first run comes one minute after creation, then each later run 1440 minutes (one day)
    // after the previous one finishes, since a fixed delay counts from completion.
    executor.scheduleWithFixedDelay(() -> IdeNotificationsMessageBuilder.trySend(), 1, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
  }

  public static ScheduledExecutorService getExecutor() {
    return SharedSchedulerHolder.instance.executor;
  }
}
