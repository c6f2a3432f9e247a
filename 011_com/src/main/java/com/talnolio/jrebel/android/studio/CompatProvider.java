package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.studio.compat.BuildConfigurationCompat;
import com.zt.jrebel.android.studio.compat.BuildConfigurationCompat22preview1;
import com.zt.jrebel.android.studio.compat.GradleCompat;
import com.zt.jrebel.android.studio.compat.GradleCompat31c1;
import com.zt.jrebel.android.studio.compat.RunnerCompat;
import com.zt.jrebel.android.studio.compat.RunnerCompat22Preview1;
import com.zt.jrebel.android.studio.compat.StudioCompat;

/**
 * The compat implementations for the running Android Studio (the build is made against Android Studio 3.1).
 */
public class CompatProvider {
  private static final RunnerCompat runnerCompat = new RunnerCompat22Preview1();
  private static final GradleCompat gradleCompat = new GradleCompat31c1();
  private static final BuildConfigurationCompat buildCompat = new BuildConfigurationCompat22preview1();
  private static final StudioCompat studioCompat = new StudioCompat();

  public static RunnerCompat getRunnerCompat() {
    return runnerCompat;
  }

  public static GradleCompat getGradleCompat() {
    return gradleCompat;
  }

  static BuildConfigurationCompat getBuildCompat() {
    return buildCompat;
  }

  static StudioCompat getStudioCompat() {
    return studioCompat;
  }
}
