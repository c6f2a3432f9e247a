/*
 * Adapts the Apache Commons Logging Log interface onto the client adapter's logger. Each call
 * turns its message object into a string and forwards it at the matching level, passing the
 * throwable on when one is given.
 */
package com.talnolio.jrebel.remoting.log;

import org.apache.commons.logging.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CommonsLoggingBridge implements Log {

  /**
   * Every instance shares this one logger, whatever name it was built with, so all bridged output
   * appears under this class.
   */
  private static final org.zeroturnaround.jrebel.client.logger.Log log =
      JRebelClientAdapter.getInstance().getLogger(CommonsLoggingBridge.class);

  public CommonsLoggingBridge(String name) {
    // The requested name is only logged at trace level and is not kept.
    log.trace("new CommonsLoggingBridge for name {}", name);
  }

  @Override
  public void debug(Object msg) {
    // A null message is passed on as null rather than as the text "null"; every method below
    // converts the message the same way.
    log.debug(msg == null ? null : msg.toString());
  }

  @Override
  public void debug(Object msg, Throwable t) {
    log.debug(msg == null ? null : msg.toString(), t);
  }

  @Override
  public void error(Object msg) {
    log.error(msg == null ? null : msg.toString());
  }

  @Override
  public void error(Object msg, Throwable t) {
    log.error(msg == null ? null : msg.toString(), t);
  }

  @Override
  public void fatal(Object msg) {
    // Commons Logging's fatal level is forwarded at error level.
    log.error(msg == null ? null : msg.toString());
  }

  @Override
  public void fatal(Object msg, Throwable t) {
    log.error(msg == null ? null : msg.toString(), t);
  }

  @Override
  public void info(Object msg) {
    log.info(msg == null ? null : msg.toString());
  }

  @Override
  public void info(Object msg, Throwable t) {
    log.info(msg == null ? null : msg.toString(), t);
  }

  @Override
  public boolean isDebugEnabled() {
    // Every level check reports enabled, so callers that guard on these never skip building a
    // message.
    return true;
  }

  @Override
  public boolean isErrorEnabled() {
    return true;
  }

  @Override
  public boolean isFatalEnabled() {
    return true;
  }

  @Override
  public boolean isInfoEnabled() {
    return true;
  }

  @Override
  public boolean isTraceEnabled() {
    return true;
  }

  @Override
  public boolean isWarnEnabled() {
    return true;
  }

  @Override
  public void trace(Object msg) {
    log.trace(msg == null ? null : msg.toString());
  }

  @Override
  public void trace(Object msg, Throwable t) {
    log.trace(msg == null ? null : msg.toString(), t);
  }

  @Override
  public void warn(Object msg) {
    log.warn(msg == null ? null : msg.toString());
  }

  @Override
  public void warn(Object msg, Throwable t) {
    log.warn(msg == null ? null : msg.toString(), t);
  }

}
