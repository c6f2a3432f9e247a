/*
 * Fans out the completion of a synchronization that uploaded files to a list of listeners, four
 * built in and more added by callers. The built-ins, in order, increase the sync counter, store
 * the sync duration, save sync statistics and schedule a remote reload event on the license server
 * statistics. finishedWithUpload calls every listener in list order with the same data.
 */
package com.talnolio.jrebel.remoting.listener;

import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.SyncTimer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncOperationCompletion {

  /**
   * A copy-on-write list lets listeners be added or removed during a notification; the running
   * loop keeps the snapshot it started with, so changes affect only later notifications.
   */
  private final List<SyncOperationSuccessListener> listeners;

  public SyncOperationCompletion(final RemotingContext context) {
    // The built-ins are anonymous and held only by this list, so removeListener cannot remove
    // them; each reads its service from the context when called.
    listeners = new CopyOnWriteArrayList<SyncOperationSuccessListener>(Arrays.asList(new SyncOperationSuccessListener() {
                                                                                       @Override
                                                                                       public void finished(SyncOperationData data) {
                                                                                         context.getSyncCounter().increaseSyncCount();
                                                                                       }
                                                                                     },
                                                                                     new SyncOperationSuccessListener() {
                                                                                       @Override
                                                                                       public void finished(SyncOperationData data) {
                                                                                         // The only built-in that reads the data, using just
                                                                                         // its duration.
                                                                                         SyncTimer.storeSyncTime(context, data.getDuration());
                                                                                       }
                                                                                     },
                                                                                     new SyncOperationSuccessListener() {
                                                                                       @Override
                                                                                       public void finished(SyncOperationData data) {
                                                                                         context.getStatsAppender().saveSync();
                                                                                       }
                                                                                     },
                                                                                     new SyncOperationSuccessListener() {
                                                                                       @Override
                                                                                       public void finished(SyncOperationData data) {
                                                                                         context.getLicenseServerStatistics().scheduleRemoteReloadEvent();
                                                                                       }
                                                                                     }));
  }

  public void finishedWithUpload(SyncOperationData data) {
    // A listener that throws ends the loop, so listeners after it miss this sync.
    for (SyncOperationSuccessListener listener : listeners) {
      listener.finished(data);
    }
  }

  public void addListener(SyncOperationSuccessListener listener) {
    // Appended after the built-ins, so it runs after them; adding it twice makes it run twice.
    listeners.add(listener);
  }

  public void removeListener(SyncOperationSuccessListener listener) {
    // Removes only the first occurrence; an unknown listener leaves the list unchanged.
    listeners.remove(listener);
  }

}
