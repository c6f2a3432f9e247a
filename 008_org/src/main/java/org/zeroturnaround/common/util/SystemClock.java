package org.zeroturnaround.common.util;

/** The system's clock. */
public class SystemClock implements Clock {

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
