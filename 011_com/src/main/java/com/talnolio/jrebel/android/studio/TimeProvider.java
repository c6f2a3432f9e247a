package com.talnolio.jrebel.android.studio;

/**
 * The current time (a test may give another clock).
 */
public interface TimeProvider {

  long currentTimeMillis();

  static TimeProvider getDefault() {
    return System::currentTimeMillis;
  }
}
