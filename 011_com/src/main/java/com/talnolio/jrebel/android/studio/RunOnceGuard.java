package com.talnolio.jrebel.android.studio;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Guard allowing to run a certain block only once.
 */
public class RunOnceGuard {
  // true - guard was not taken yet
  private final AtomicBoolean flag = new AtomicBoolean(true);

  public void runOnce(Runnable runnable) {
    // getAndSet lets exactly one concurrent caller run; a runnable that throws still leaves the
    // guard taken.
    if (flag.getAndSet(false)) {
      runnable.run();
    }
  }

  /**
   * Re-arms the guard.
   */
  public void reset() {
    flag.set(true);
  }
}
