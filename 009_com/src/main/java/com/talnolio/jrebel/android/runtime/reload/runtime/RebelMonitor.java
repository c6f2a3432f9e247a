/*
 * Forwards static calls to one shared CountingMonitor and keeps a separate access-check counter
 * for each thread. enterAccessCheck returns the previous level for the caller to pass back to
 * exitAccessCheck, which restores it. isAccessCheckActive uses up one level each time it reports
 * true.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import org.apache.commons.lang3.mutable.MutableInt;

public class RebelMonitor {
  private static final CountingMonitor counter = new CountingMonitor();

  public static boolean isActive() {
    return counter.isActive();
  }

  public static void enter() {
    counter.enter();
  }

  public static void exit() {
    counter.exit();
  }

  public static int level() {
    return counter.level();
  }

  public static void enter(int n) {
    counter.enter(n);
  }

  public static void exit(int n) {
    counter.exit(n);
  }

  public static void restoreAndEnter() {
    counter.restoreAndEnter();
  }

  public static void saveAndExit() {
    counter.saveAndExit();
  }

  /**
   * Each thread gets its own MutableInt starting at zero, so one thread's access-check level never
   * affects another's.
   */
  private static final ThreadLocal<MutableInt> accessCheckLevel = new ThreadLocal() {
    protected final Object initialValue() {
      return new MutableInt();
    }
  };

  public static int enterAccessCheck() {
    MutableInt level;
    int i = (level = accessCheckLevel.get()).intValue();
    level.increment();
    return i;
  }

  public static boolean isAccessCheckActive() {
    MutableInt level;
    int i;
    // Example: a level of 2 drops to 1 and the method returns true. At 0 nothing changes and it
    // returns false.
    if ((i = (level = accessCheckLevel.get()).intValue()) > 0) {
      level.decrement();
    }
    if (i > 0) {
      return true;
    }
    return false;
  }

  public static void exitAccessCheck(int level) {
    accessCheckLevel.get().setValue(level);
  }
}
