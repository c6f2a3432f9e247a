package com.talnolio.jrebel.remoting.util;

/**
 * Runs the transactions to one server in turn. After a connection error the transactions still queued are skipped.
 */
public class TransactionExecutor extends CancellableExecutor {

  private volatile boolean connectionError;

  public void cancelPending() {
    connectionError = true;
  }

  public boolean hasRecentConnectionError() {
    return connectionError;
  }
}
