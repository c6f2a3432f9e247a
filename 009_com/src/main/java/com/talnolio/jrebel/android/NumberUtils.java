package com.talnolio.jrebel.android;

public final class NumberUtils {

  /** The sum of the counts, a missing count taken as 0. */
  public static int sum(Integer a, Integer b) {
    return (a == null ? 0 : a) + (b == null ? 0 : b);
  }

  public static long sum(Long a, long b) {
    return (a == null ? 0 : a) + b;
  }
}
