package com.zt.jrebel.android.service.operation.reload;

/**
 * Thrown when the service needs to be restarted
 */
public class ServiceRestartException extends RuntimeException {

  public ServiceRestartException(String message) {
    // Every message gets this hint, so callers pass only the cause.
    super(message + " Use Run with JRebel for Android to pick up the changes.");
  }
}
