/*
 * Keeps one FileEventProcessor per project key and routes creation, configuration refresh,
 * disposal and sync requests to it. Check-then-put steps run inside the synchronized map's own
 * lock, while a processor's dispose and scheduleWatchInit are called after the lock is released.
 * Sync requests first check for a license, then ask each listed project's processor, if one
 * exists, to sync now.
 */
package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class FileEventProcessorManager<T> {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileEventProcessorManager.class);

  /**
   * Wrapped so single get, put and remove calls are atomic; compound steps lock on this map
   * explicitly.
   */
  private final Map<T, FileEventProcessor> projectToProcessorMap =
    Collections.synchronizedMap(new HashMap<T, FileEventProcessor>());

  /**
   * Only projects that already have a processor are refreshed; the old processor is disposed
   * before the new one starts watching.
   */
  public void confChangedForProject(T project) {
    FileEventProcessor oldFileEventProcessor = null;
    FileEventProcessor newFileEventProcessor = null;
    synchronized (projectToProcessorMap) {
      oldFileEventProcessor = getFileEventProcessor(project);
      if (oldFileEventProcessor != null) {
        log.debug("Refresh monitoring module '{}' for file changes", project);
        newFileEventProcessor = createFileEventProcessor(project);
        projectToProcessorMap.put(project, newFileEventProcessor);
      }
    }
    if (oldFileEventProcessor != null) {
      oldFileEventProcessor.dispose();
    }
    if (newFileEventProcessor != null) {
      newFileEventProcessor.scheduleWatchInit();
    }
  }

  /**
   * Calling again for a project that already has a processor does nothing.
   */
  public void createProcessor(T project) {

    FileEventProcessor newFileEventProcessor;

    synchronized (projectToProcessorMap) {
      if (getFileEventProcessor(project) != null) {
        // already created
        log.debug("Already have processor for project {}", getName(project));
        return;
      }
      log.debug("Monitoring module '{}' for file changes", project);
      newFileEventProcessor = createFileEventProcessor(project);
      projectToProcessorMap.put(project, newFileEventProcessor);
    }

    newFileEventProcessor.scheduleWatchInit();
  }

  protected abstract FileEventProcessor createFileEventProcessor(T project);

  protected abstract String getName(T project);

  public void dispose(T project) {
    // Removing first means later sync requests no longer reach the processor being disposed.
    FileEventProcessor processor = projectToProcessorMap.remove(project);
    if (processor != null) {
      processor.dispose();
    }
  }

  public void syncChanges(RemotingContext context, List<T> projects) {
    syncChanges(context, projects, Collections.<RemoteServerConfiguration>emptyList());
  }
  /**
   * Unlike the processor's one-time notice, this shows the no-license error on every call.
   */
  public void syncChanges(RemotingContext context, List<T> projects, List<RemoteServerConfiguration> servers) {
    if (!Watcher.getInstance().hasValidLicense()) {
      context.getNotifier().showNoLicenseError();

      ConsoleLog.getInstance(FileEventProcessorManager.class).warn("Cannot synchronize - no valid license found.");
      return;
    }
    for (T t : projects) {
      syncChanges(t, servers);
    }
  }

  private void syncChanges(T t, List<RemoteServerConfiguration> servers) {
    // Projects without a processor are skipped silently.
    FileEventProcessor eventProcessor = getFileEventProcessor(t);
    if (eventProcessor != null) {
      eventProcessor.fireListener(servers);
    }
  }

  @Nullable
  public FileEventProcessor getFileEventProcessor(T project) {
    return projectToProcessorMap.get(project);
  }
}
