package org.zeroturnaround.common.util;

/**
 * Splits users into the groups of an A/B test by their GUID.
 */
public final class ABTestUtil {

  private ABTestUtil() {
  }

  /**
   * @return whether the user falls into the first {@code percent} of the hundred groups of the test {@code testName}
   */
  public static boolean isMatch(int percent, String guid, String testName) {
    return Math.floorMod((guid + testName).hashCode(), 100) < percent;
  }
}
