package com.talnolio.jrebel.remoting;

import java.util.ArrayList;
import java.util.List;

/**
 * How a {@link SyncOperation} was started and to which servers it goes (empty: the module's servers).
 */
public class SyncOperationSettings {

  private boolean manualSync;
  private boolean syncOnBuild;
  private final List<RemoteServerConfiguration> servers = new ArrayList<>();

  public SyncOperationSettings setManualSync(boolean manualSync) {
    this.manualSync = manualSync;
    return this;
  }

  public SyncOperationSettings setSyncOnBuild(boolean syncOnBuild) {
    this.syncOnBuild = syncOnBuild;
    return this;
  }

  public boolean isManualSync() {
    return manualSync;
  }

  public boolean isSyncOnBuild() {
    return syncOnBuild;
  }

  public List<RemoteServerConfiguration> getServers() {
    return servers;
  }

  /**
   * A sync that the user started shows its success; an automatic one stays quiet.
   */
  public boolean shouldShowSuccessNotification() {
    return manualSync;
  }
}
