package com.talnolio.jrebel.remoting.metrics.provider;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

/**
 * Simple provider of interceptors of messages.
 */
public interface MessagingCallbackProvider {
  /**
   * Return available list of messaging callbacks.
   *
   * @return array
   */
  MessageInterceptor[] get();
}
