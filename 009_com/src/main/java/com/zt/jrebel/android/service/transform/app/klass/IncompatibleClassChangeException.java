package com.zt.jrebel.android.service.transform.app.klass;

/**
 * Thrown when class has changed in a way that is not backwards compatible, i.e. we can't update/reload it in a running JVM.
 */
public class IncompatibleClassChangeException extends RuntimeException {

  /**
   * The message is only the class name.
   */
  public IncompatibleClassChangeException(String className) {
    super(className);
  }
}
