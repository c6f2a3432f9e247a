package com.android.tools.idea.logcat;

import com.intellij.openapi.util.Key;

/** Stand-in for Android Studio's AndroidLogcatView: the logcat tab of the Android tool window (its user data key). */
public class AndroidLogcatView {
  public static final Key<AndroidLogcatView> ANDROID_LOGCAT_VIEW_KEY = Key.create("ANDROID_LOGCAT_VIEW_KEY");
}
