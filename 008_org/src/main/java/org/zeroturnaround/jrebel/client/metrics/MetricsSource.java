package org.zeroturnaround.jrebel.client.metrics;

import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

/**
 * Source of metrics properties and the interceptor for them.
 */
public interface MetricsSource {

  /**
   * Returns the metrics properties.
   *
   * @return the metrics properties
   */
  Map<String, Object> getProperties();

  /**
   * Gets message interceptor used for current metrics.
   *
   * @return message interceptor used for current metrics
   */
  MessageInterceptor getInterceptor();

}
