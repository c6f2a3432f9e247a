package com.talnolio.jrebel.remoting;

/**
 * Tells a running {@link Transaction} that its upload was cancelled.
 */
public interface CancellationTrigger {

  boolean isAborted();
}
