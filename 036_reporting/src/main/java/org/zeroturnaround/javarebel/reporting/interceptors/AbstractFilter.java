package org.zeroturnaround.javarebel.reporting.interceptors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Drops the messages that {@link #shouldDiscardMessage} picks.
 */
public abstract class AbstractFilter implements MessageInterceptor {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  @Override
  public final void intercept(ReportMessage message, Chain chain) throws Exception {
    if (shouldDiscardMessage(message)) {
      log.debug("{} discarded {} message", getClass().getSimpleName(), message.getType());
      return;
    }
    chain.proceed(message);
  }

  protected abstract boolean shouldDiscardMessage(ReportMessage message);
}
