package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Is told when the rest of the chain has sent the message, or failed to.
 */
public class AroundInterceptor implements MessageInterceptor {

  @Override
  public final void intercept(ReportMessage message, Chain chain) throws Exception {
    try {
      chain.proceed(message);
    } catch (Exception e) {
      onFailure(message, e);
      throw e;
    }
    afterSending(message);
  }

  protected void afterSending(ReportMessage message) {
  }

  protected void onFailure(ReportMessage message, Exception e) {
  }
}
