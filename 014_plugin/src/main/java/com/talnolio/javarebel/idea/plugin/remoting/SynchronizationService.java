package com.talnolio.javarebel.idea.plugin.remoting;

import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Synchronizes one module in the background and tells in a balloon when it can't.
 */
public class SynchronizationService implements Runnable {

  private static final Executor executor = Executors.newSingleThreadExecutor();
  private final RemotingComponent component;

  private SynchronizationService(RemotingComponent component) {
    this.component = component;
  }

  public static SynchronizationService create(RemotingComponent component) {
    SynchronizationService service = new SynchronizationService(component);
    executor.execute(service);
    return service;
  }

  public void run() {
    try {
      component.synchronize();
    } catch (NothingToSynchronizeException e) {
      PopupManager.create().setText(component.getName() + ": " + e.getMessage()).execute();
    } catch (RemotingIllegalStateException e) {
      PopupManager.create().setBadColor().setShowAlways().setText(e.getMessage()).execute();
    }
  }
}
