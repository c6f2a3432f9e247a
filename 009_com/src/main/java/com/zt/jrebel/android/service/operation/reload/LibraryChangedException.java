package com.zt.jrebel.android.service.operation.reload;

/**
 * Thrown when one of libraries has changed.
 */
public class LibraryChangedException extends ServiceRestartException {

  /**
   * The super constructor appends the Run with JRebel for Android hint.
   */
  public LibraryChangedException(String message) {
    super(message);
  }
}
