/*
 * Reads and writes the stored release info; both calls may throw IOException.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;

public interface ReleaseStore {
  ReleaseInfo getRelease() throws IOException;
  void setRelease(ReleaseInfo releaseInfo) throws IOException;
}
