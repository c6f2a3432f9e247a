package com.talnolio.jrebel.remoting.metrics.provider;

import org.zeroturnaround.javarebel.reporting.MessagingCallback;

/**
 * Provides a set of {@link MessagingCallback}s.
 */
public interface MessagingCallbackProvider {

  /**
   * Called again for every stats send, so the callbacks may differ between calls.
   */
  MessagingCallback[] get();

}
