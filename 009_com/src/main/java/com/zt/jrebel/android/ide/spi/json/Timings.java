/*
 * Timing entries with the moment they were captured.
 */
package com.zt.jrebel.android.ide.spi.json;

import java.util.List;

public class Timings {
  public long capturedAt;

  @Deprecated
  public List<Timing> timings;
  public List<Timing> allTimings;

  /**
   * Prefers allTimings and falls back to the deprecated list only when allTimings is null.
   */
  public List<Timing> getTimings() {
    return allTimings == null ? timings : allTimings;
  }
}
