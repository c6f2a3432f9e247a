package com.talnolio.jrebel.android;

public final class MathUtil {

  /** The sum of the two, a missing one taken as 0. */
  public static Long sum(Long a, Long b) {
    return (a == null ? 0 : a) + (b == null ? 0 : b);
  }
}
