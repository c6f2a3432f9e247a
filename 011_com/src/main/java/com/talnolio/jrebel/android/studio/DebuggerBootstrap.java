package com.talnolio.jrebel.android.studio;

/**
 * Prepares the plug-in's debugger part before its first logger is made: the log directory of the JRebel for Android
 * home, where the debugger's own logs go.
 */
public class DebuggerBootstrap {

  private static boolean initialized;

  public static synchronized void init() {
    if (initialized) {
      return;
    }
    DistributionFactory.createLayout().getLogsDir().mkdirs();
    initialized = true;
  }
}
