/*
 * Blocks the calling thread for the given milliseconds; an interruption restores the thread's
 * interrupt flag and is rethrown as an unchecked RuntimeException.
 */
package com.talnolio.javarebel;

public final class ThreadSleeper {

  private interface Sleeper {
    void sleep(long millis);
  }

  private static final Sleeper SLEEPER = new Sleeper() {
    public void sleep(long millis) {
      try {
        Thread.sleep(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("failed to sleep", e);
      }
    }
  };

  public static void sleep2(long millis) {
    SLEEPER.sleep(millis);
  }
}
