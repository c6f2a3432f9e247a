/*
 * Picks the FileDirectories implementation for a distribution root and pairs it with a HomeLayout
 * rooted at the user's JRebel home.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;

public class JRebelPaths {

  public static FileDirectories create(File root) {
    FileDirectories result = null;

    HomeLayout layout = homeLayout();

    File jar = new File(root, "jr-android.jar");
    // A jr-android.jar at the root takes precedence; the service build folder is checked only when
    // that jar is missing.
    if (jar.exists()) {
      result = new JarDistribution(root, layout);
    } else {
      File debugService = new File(root, "jr-android-service/build");
      if (debugService.exists()) {
        result = new ServiceDistribution(root, layout);
      }
    }

    if (result == null) {
      throw new IllegalStateException("JRebel for Android distribution not found at " + root.getAbsolutePath());
    }

    // When a test runner jar is present, whichever distribution was found is wrapped in a
    // TestDistribution, and create fails unless the jrebelAndroidHomeDir property is set.
    File testRunner = new File(root, "jr-android-test-runner.jar");
    if (testRunner.exists()) {
      result = new TestDistribution(result);
      if (System.getProperty("jrebelAndroidHomeDir") == null) {
        throw new IllegalStateException("Running JRebel for Android in test mode but the jrebelAndroidHomeDir property is not set");
      }
    }

    return result;
  }

  public static HomeLayout homeLayout() {
    return new HomeLayout(resolveHomeDir());
  }

  private static File resolveHomeDir() {
    String homeDir = System.getProperty("jrebelAndroidHomeDir");
    if (homeDir != null) {
      return new File(homeDir);
    } else {
      // Without the property, the home is the .jrebel-android folder inside the user's home
      // directory.
      return new File(System.getProperty("user.home"), ".jrebel-android");
    }
  }
}
