/*
 * Callback that SyncOperationCompletion invokes after a successful sync.
 */
package com.talnolio.jrebel.remoting.listener;

public interface SyncOperationSuccessListener {

  public void finished(SyncOperationData data);

}
