/*
 * Picks the distribution kind from marker files in the given directory and wraps it for tests when
 * a test-runner jar is present. The layout it gets is rooted in a user-level home directory, not
 * in that directory.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;

public class DistributionFactory {

  public static Distribution create(File home) {
    Distribution distribution = null;
    HomeLayout layout = createLayout();
    // The jar marker is checked first, so a directory holding both the jar and the service build
    // is treated as a jar distribution.
    if (new File(home, "jr-android.jar").exists()) {
      distribution = new JarDistribution(home, layout);
    } else if (new File(home, "jr-android-service/build").exists()) {
      distribution = new ServiceDistribution(home, layout);
    }

    if (distribution == null) {
      throw new IllegalStateException("JRebel for Android distribution not found at " + home.getAbsolutePath());
    }

    if (new File(home, "jr-android-test-runner.jar").exists()) {
      distribution = new TestDistribution(distribution);
      // Test mode requires the same system property that defaultHomeDir reads, so in tests the
      // layout root is always given explicitly.
      if (System.getProperty("jrebelAndroidHomeDir") == null) {
        throw new IllegalStateException("Running JRebel for Android in test mode but the jrebelAndroidHomeDir property is not set");
      }

    }
    return distribution;
  }

  public static HomeLayout createLayout() {
    return new HomeLayout(defaultHomeDir());
  }

  private static File defaultHomeDir() {
    // Hook for testing
    String propertyDir = System.getProperty("jrebelAndroidHomeDir");
    if (propertyDir != null) {
      return new File(propertyDir);
    } else {
      return new File(System.getProperty("user.home"), ".jrebel-android");
    }
  }

}
