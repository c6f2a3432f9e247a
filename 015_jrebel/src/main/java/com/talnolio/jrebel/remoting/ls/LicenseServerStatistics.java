/*
 * Notifies the registered redeploy statistics observers of a remote reload, but only when the last
 * licensing status has a server license. The notification is handed to an executor created for one
 * thread, so scheduleRemoteReloadEvent does not run the observers itself.
 */
package com.talnolio.jrebel.remoting.ls;

import java.util.concurrent.Executor;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseServerStatistics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerStatistics.class);

  private static final LicenseServerStatistics instance = new LicenseServerStatistics();

  private final Executor executor;

  public LicenseServerStatistics() {
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-ls-stats-%d");
  }

  public static LicenseServerStatistics getInstance() {
    return instance;
  }

  public void scheduleRemoteReloadEvent() {
    // The license is checked when the event is scheduled, not when the task runs, so a license
    // change in between does not cancel a queued notification.
    if (!Watcher.getInstance().getLastLicensingStatus().hasServerLicense()) {
      log.trace("Sending remote server sync event to License Server skipped due to missing License Server info");
      return;
    }

    executor.execute(() -> notifyStatisticsObservers());
  }

  void notifyStatisticsObservers() {
    StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
  }

}
