/*
 * Value pair of resource type and remote path, used as a set key. The same path under two
 * different types counts as two distinct entries.
 */
package com.talnolio.jrebel.remoting.io;

import org.jetbrains.annotations.NotNull;

/**
 * Key identifying a file by its resource type and remote path.
 */
public class RemotePathKey {
  @NotNull
  public final ResType resType;
  @NotNull
  public final String remotePath;

  public RemotePathKey(@NotNull ResType resType, @NotNull String remotePath) {
    this.resType = resType;
    this.remotePath = remotePath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RemotePathKey that = (RemotePathKey) o;

    // The type is compared by reference and the path by value, matching the two fields that
    // hashCode mixes.
    if (resType != that.resType) return false;
    return remotePath.equals(that.remotePath);
  }

  @Override
  public int hashCode() {
    int result = resType.hashCode();
    result = 31 * result + remotePath.hashCode();
    return result;
  }
}
