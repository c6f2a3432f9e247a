/*
 * Immutable holder for a sync's duration, passed to each completion listener.
 */
package com.talnolio.jrebel.remoting.listener;

public class SyncOperationData {

  private final long duration;

  public SyncOperationData(long duration) {
    this.duration = duration;
  }
  
  public long getDuration() {
    return duration;
  }
  
}
