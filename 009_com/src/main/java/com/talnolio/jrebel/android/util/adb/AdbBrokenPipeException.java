/*
 * Checked IOException that wraps a cause; its message becomes the cause's toString() value.
 */
package com.talnolio.jrebel.android.util.adb;

import java.io.IOException;

/** adb connection was lost */
public class AdbBrokenPipeException extends IOException {

  public AdbBrokenPipeException(Throwable e) {
    super(e);
  }

}
