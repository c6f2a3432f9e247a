package com.android.tools.idea.monitor;

/** Stand-in for Android Studio's AndroidToolWindowFactory: the id of the Android tool window. */
public class AndroidToolWindowFactory {
  public static String getToolWindowId() {
    return "Android Monitor";
  }
}
