package com.android.tools.idea.logcat;

import com.android.ddmlib.IDevice;
import com.intellij.openapi.project.Project;

/** Stand-in for Android Studio's AndroidLogcatService: clears a device's log (adb logcat -c). */
public class AndroidLogcatService {
  private static final AndroidLogcatService INSTANCE = new AndroidLogcatService();

  public static AndroidLogcatService getInstance() {
    return INSTANCE;
  }

  public void clearLogcat(IDevice device, Project project) {
    try {
      device.executeShellCommand("logcat -c", new com.android.ddmlib.NullOutputReceiver());
    } catch (Exception e) {
      throw new IllegalStateException("Cannot clear the log of " + device, e);
    }
  }
}
