package com.zt.jrebel.android.service.operation.reload;

/**
 * Thrown when one of XML layout files has been changed.
 */
public class LayoutChangedException extends ServiceRestartException {

  /**
   * The super constructor appends the Run with JRebel for Android hint.
   */
  public LayoutChangedException(String message) {
    super(message);
  }
}
