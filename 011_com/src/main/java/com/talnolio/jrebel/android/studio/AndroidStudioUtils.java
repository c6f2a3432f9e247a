package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.args.StudioArguments;

import java.util.List;

/**
 * Decisions on how the service runs Gradle.
 */
public class AndroidStudioUtils {

  /**
   * Whether the service's Gradle gets a directory of its own per module and user (isolated Gradle builds).
   */
  public static boolean shouldUseGradleDir(StudioArguments arguments, String licenseName, List<String> features) {
    return arguments.isEnabled();
  }
}
