package com.talnolio.jrebel.android.studio;

/**
 * Lets a ThrowingRunnable be passed where a plain Runnable is expected.
 */
public class RunnableAdapter {
  /**
   * No wrapping is needed, since ThrowingRunnable already is a Runnable.
   */
  public static Runnable toRunnable(ThrowingRunnable r) {
    return r;
  }
}
