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

  public static void enter(int paramInt) {
    counter.enter(paramInt);
  }

  public static void exit(int paramInt) {
    counter.exit(paramInt);
  }

  public static void restoreAndEnter() {
    counter.restoreAndEnter();
  }

  public static void saveAndExit() {
    counter.saveAndExit();
  }

  private static final ThreadLocal<MutableInt> accessCheckLevel = new ThreadLocal() {
    protected final Object initialValue() {
      return new MutableInt();
    }
  };

  public static int enterAccessCheck() {
    MutableInt localMutableInt;
    int i = (localMutableInt = accessCheckLevel.get()).intValue();
    localMutableInt.increment();
    return i;
  }

  public static boolean isAccessCheckActive() {
    MutableInt localMutableInt;
    int i;
    if ((i = (localMutableInt = accessCheckLevel.get()).intValue()) > 0) {
      localMutableInt.decrement();
    }
    if (i > 0) {
      return true;
    }
    return false;
  }

  public static void exitAccessCheck(int paramInt) {
    accessCheckLevel.get().setValue(paramInt);
  }
}
