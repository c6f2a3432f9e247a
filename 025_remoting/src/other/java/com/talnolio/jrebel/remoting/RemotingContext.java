/*
 * Holds the remoting services of one context, each created lazily on first request and afterwards
 * returned from its field. Every getter and the setter synchronize on the context, so concurrent
 * first calls share a single instance. The sync completion handler and the metrics are constructed
 * with the context itself.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.listener.SyncOperationCompletion;
import com.talnolio.jrebel.remoting.ls.LicenseServerStatistics;
import com.talnolio.jrebel.remoting.metrics.RemoteSyncStatsAppender;
import com.talnolio.jrebel.remoting.metrics.RemoteSyncStatsStore;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.SyncCounter;
import com.talnolio.jrebel.remoting.util.RemotingNotifier;

public class RemotingContext {
  /**
   * The fields are protected and filled only when null, so a subclass can assign its own instances
   * before the getters run.
   */
  protected RemotingNotifier notifier;
  protected RemoteServers servers;
  protected RemoteServerConfigurations configurations;
  protected SyncOperationCompletion syncCompletion;
  protected SyncCounter syncCounter;

  protected RemoteSyncStatsAppender statsAppender;
  protected LicenseServerStatistics licenseServerStatistics;

  protected RemoteSyncStatsStore statsStore;
  protected RemotingMetrics metrics;
  private SyncOperationSettings syncOperationSettings;

  /**
   * The null check and the creation both happen under the context lock, so two threads cannot each
   * create a notifier.
   */
  public synchronized RemotingNotifier getNotifier() {
    if (notifier == null) {
      notifier = new RemotingNotifier();
    }
    return notifier;
  }

  public synchronized RemoteServers getServers() {
    if (servers == null) {
      servers = new RemoteServers();
    }
    return servers;
  }

  public synchronized RemoteServerConfigurations getConfigurations() {
    if (configurations == null) {
      configurations = new RemoteServerConfigurations();
    }
    return configurations;
  }

  public synchronized SyncOperationCompletion getSyncCompletion() {
    if (syncCompletion == null) {
      // Like RemotingMetrics, this is constructed with the context; the other services take no
      // arguments.
      syncCompletion = new SyncOperationCompletion(this);
    }
    return syncCompletion;
  }

  public synchronized SyncCounter getSyncCounter() {
    if (syncCounter == null) {
      syncCounter = new SyncCounter();
    }
    return syncCounter;
  }

  public synchronized RemoteSyncStatsAppender getStatsAppender() {
    if (statsAppender == null) {
      statsAppender = new RemoteSyncStatsAppender();
    }
    return statsAppender;
  }

  public synchronized LicenseServerStatistics getLicenseServerStatistics() {
    if (licenseServerStatistics == null) {
      licenseServerStatistics = new LicenseServerStatistics();
    }
    return licenseServerStatistics;
  }

  public synchronized RemoteSyncStatsStore getStatsStore() {
    if (statsStore == null) {
      statsStore = new RemoteSyncStatsStore();
    }
    return statsStore;
  }

  public synchronized RemotingMetrics getMetrics() {
    if (metrics == null) {
      metrics = new RemotingMetrics(this);
    }
    return metrics;
  }

  /**
   * Passing null resets the settings to a default, because the next getSyncOperationSettings call
   * creates fresh settings.
   */
  public synchronized void setSyncOperationSettings(SyncOperationSettings syncOperationSettings) {
    this.syncOperationSettings = syncOperationSettings;
  }

  /**
   * Lazily creates default settings, so this getter never returns null.
   */
  public synchronized SyncOperationSettings getSyncOperationSettings() {
    if (this.syncOperationSettings == null) {
      this.syncOperationSettings = new SyncOperationSettings();
    }
    return syncOperationSettings;
  }
}
