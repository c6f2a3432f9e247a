/*
 * Mutable outcome of one reload: the processed count, the archive path when the count is positive,
 * and the elapsed milliseconds.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

public final class ResourceScanResult {

  public int count;
  public Path archive;
  public long elapsedMillis;

}
