package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * One link of the chain a report message goes through before it reaches the backend.
 * An interceptor hands the message on with {@link Chain#proceed}, or does not, which drops it.
 */
public interface MessageInterceptor {

  void intercept(ReportMessage message, Chain chain) throws Exception;

  interface Chain {
    void proceed(ReportMessage message) throws Exception;
  }
}
