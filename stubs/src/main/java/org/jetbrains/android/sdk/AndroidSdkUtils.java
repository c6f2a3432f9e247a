package org.jetbrains.android.sdk;

import com.android.ddmlib.AndroidDebugBridge;
import com.intellij.openapi.project.Project;

/** Stand-in for the Android plug-in's AndroidSdkUtils: the debug bridge of the IDE (none until adb is started). */
public class AndroidSdkUtils {
  public static AndroidDebugBridge getDebugBridge(Project project) {
    return AndroidDebugBridge.getBridge();
  }
}
