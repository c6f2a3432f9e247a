/*
 * Sleeps for the given milliseconds. If interrupted, it restores the interrupt flag and then
 * throws a RuntimeException.
 */
package com.talnolio.javarebel;

public final class ThreadUtil {
  public static void sleep(long waitTimeMillis) {
    try {
      Thread.sleep(waitTimeMillis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("failed to sleep", e);
    }
  }
}
