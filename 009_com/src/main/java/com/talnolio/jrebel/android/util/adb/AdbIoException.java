/*
 * Lets an IOException travel as an unchecked exception, and hands the wrapped IOException back
 * from getCause.
 */
package com.talnolio.jrebel.android.util.adb;

import java.io.IOException;

public class AdbIoException extends RuntimeException {

  public AdbIoException(IOException cause) {
    super(cause);
  }

  /**
   * The cast cannot fail, because the only constructor sets the cause to an IOException and
   * Throwable allows the cause to be set once.
   */
  private synchronized IOException getIoCause() {
    return (IOException) super.getCause();
  }

  @Override
  public Throwable getCause() {
    return getIoCause();
  }

}
