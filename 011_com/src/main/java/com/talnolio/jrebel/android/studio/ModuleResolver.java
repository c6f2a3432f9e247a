package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.studio.compat.BuildConfigurationCompat;
import com.zt.jrebel.android.studio.compat.GradleCompat;
import com.zt.jrebel.android.studio.compat.RunnerCompat;
import com.zt.jrebel.android.studio.compat.StudioCompat;

/**
 * Hands out the compat implementations that find the modules, runs and builds of Android Studio.
 */
public class ModuleResolver {

  public static RunnerCompat getInstance() {
    return CompatProvider.getRunnerCompat();
  }

  public static RunnerCompat getCompat() {
    return CompatProvider.getRunnerCompat();
  }

  public static GradleCompat getGradleResolver() {
    return CompatProvider.getGradleCompat();
  }

  public static BuildConfigurationCompat getBuildCompat() {
    return CompatProvider.getBuildCompat();
  }

  public static StudioCompat getStudioCompat() {
    return CompatProvider.getStudioCompat();
  }
}
