package com.talnolio.jrebel.remoting.fsobserver.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public abstract class FileEventProcessorManager<T> {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(FileEventProcessorManager.class);

  /**
   * Guarded by this. One processor per key, so T needs consistent equals and hashCode.
   */
  private final Map<T, FileEventProcessor> projectToProcessorMap = new HashMap<T, FileEventProcessor>();

  private synchronized boolean isMonitored(T project) {
    return projectToProcessorMap.containsKey(project);
  }

  /**
   * Rebuilds the watcher for given project if it is monitored. Used to rebuild the fs listeners when the rebel.xml has changed.
   */
  public synchronized void confChangedForProject(T project) {
    // Dispose first, or createProcessor() would find the old entry and return.
    if (isMonitored(project)) {
      dispose(project);
      createProcessor(project);
    }
  }

  /**
   * Attaches an FS watcher to the given project when one has not yet been attached.
   */
  public synchronized void createProcessor(T project) {
    if (isMonitored(project)) {
      log.debug("Already have processor for project {}", getName(project));
      return;
    }
    final FileEventProcessor processor = createFileEventProcessor(project);
    // Registered before init, so a project whose init bails out still counts as monitored.
    projectToProcessorMap.put(project, processor);
    processor.scheduleWatchInit();
  }

  protected abstract FileEventProcessor createFileEventProcessor(T project);

  protected abstract String getName(T project);

  public synchronized void dispose(T project) {
    FileEventProcessor processor = projectToProcessorMap.remove(project);
    if (processor != null) {
      processor.dispose();
    }
  }

  /**
   * Performs a fake process of fs changes for the given projects.
   */
  public void syncChanges(List<T> projects) {
    // Unlike the per-processor check, this shows the license notification on every call.
    if (!Watcher.hasValidLicense()) {
      RemotingNotifier.showNoLicenseError();
      ConsoleLog.getInstance(FileEventProcessorManager.class).warn("Cannot synchronize - no valid license found.");
      return;
    }

    for (T project : projects) {
      syncChanges(project);
    }
  }

  private void syncChanges(T project) {
    // Projects without a processor are skipped silently.
    FileEventProcessor processor = projectToProcessorMap.get(project);
    if (processor != null) {
      processor.fireListener();
    }
  }
}
