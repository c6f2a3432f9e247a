/*
 * Base for observers that watch the directories of a Configuration and push each ActionPair to
 * registered listeners. Subclasses detect changes and call fireListeners. The listener list is
 * guarded by its own monitor. A one-way disposed flag stops adding, removing and delivering once
 * dispose has run.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class FSFolderObserver {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(FSFolderObserver.class);


  private final List<FSEventListener> listeners = new ArrayList<FSEventListener>();
  protected final List<Dir> observedFolders;
  protected final boolean recursive;
  protected final FSController controller;
  /**
   * Starts false, is set once by dispose and is never cleared, so a disposed observer cannot be
   * revived.
   */
  protected final AtomicBoolean flagDisposed = new AtomicBoolean();

  public FSFolderObserver(@NotNull FSController controller, @NotNull Configuration configuration, boolean recursive) {
    log.debug("[FS] Creating FSFolderObserver (" + this.getClass().getCanonicalName() + ") for " + configuration + " recursive=" + recursive);
    this.controller = controller;
    this.recursive = recursive;
    this.observedFolders = configuration.getDirectories();
  }

  public boolean isDisposed() {
    return flagDisposed.get();
  }

  protected void fireListeners(@NotNull ActionPair actionPair) {
    if (isDisposed()) {
      return;
    }
    synchronized (listeners) {
      for (FSEventListener listener : listeners) {
        // Rechecked per listener so that a dispose during the loop stops delivery to the remaining
        // listeners; null entries are skipped.
        if (!isDisposed() && listener != null) {
          listener.onFSEvent(this, actionPair);
        }
      }
    }
  }

  public void dispose() {
    // compareAndSet lets only the first call log; later calls do nothing. Taking the lock makes
    // the log wait for any delivery in progress.
    if (flagDisposed.compareAndSet(false, true)) {
      synchronized (listeners) {
        log.debug("[FS] Disposing FSFolderObserver (" + this.getClass().getCanonicalName() + ") for " + observedFolders);
      }
    }
  }

  public void addFSEventListener(@NotNull FSEventListener listener) {
    if (isDisposed()) {
      return;
    }
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public void removeFSEventListener(@NotNull FSEventListener listener) {
    if (isDisposed()) {
      return;
    }
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }
}
