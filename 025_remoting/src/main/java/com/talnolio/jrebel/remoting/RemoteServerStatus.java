/*
 * Maps a remote agent's reported setup version onto a server status, and when the configuration
 * accepts the new status it refreshes the sync-enabled state and warns about a version mismatch.
 */
package com.talnolio.jrebel.remoting;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public enum RemoteServerStatus {

  RUNNING("Running"),
  OFFLINE("Offline"),
  MISMATCH("Version Mismatch"),
  UNKNOWN("Unknown");

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServerStatus.class);

  String description;

  RemoteServerStatus(String desc) {
    description = desc;
  }

  public String getDescription() {
    return description;
  }

  /**
   * A null version means the agent did not answer, so the status is OFFLINE. Otherwise the status
   * is RUNNING only when the local client's config version equals the remote one exactly, and
   * MISMATCH in every other case. UNKNOWN is never picked here, and the result is whatever the
   * configuration's setStatus returns.
   */
  public static boolean pickStatus(RemoteServerConfiguration configuration, String setupVersion) {
    if (setupVersion == null) {
      // offline
      return configuration.setStatus(OFFLINE);
    } else {
      String configVersion = JRebelClientAdapter.getInstance().getClientSettings().getConfigVersion();
      return configuration.setStatus(configVersion.equals(setupVersion) ? RUNNING : MISMATCH);
    }
  }

  public static void setStatus(RemotingContext context, RemoteServerConfiguration configuration, String setupVersion) {
    // The refresh and the mismatch warning run only when the configuration's setStatus returned
    // true.
    if (pickStatus(configuration, setupVersion)) {
      context.getConfigurations().syncEnabledChanged();
      if (MISMATCH == configuration.getStatus()) {
        consoleLog.info(
          "The JRebel agent on the remote machine {} is {} which is different from local version. " + "Upgrade JRebel on your remote machine",
          configuration.getUrl(),
          setupVersion
        );
      }
    }
  }
}
