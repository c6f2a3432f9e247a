package com.talnolio.jrebel.android;

import java.io.File;

/**
 * The Android SDK's folder of the user (the debug keystore's): $ANDROID_SDK_HOME/.android/ or ~/.android/.
 */
public final class AndroidPaths {

  public static String getAndroidFolder() {
    String home = System.getenv("ANDROID_SDK_HOME");
    return (home != null ? home : System.getProperty("user.home")) + File.separator + ".android" + File.separator;
  }
}
