/*
 * Immutable pairing of a file with the operation to report for it.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ActionPair {
  private final File file;
  private final OpType opType;

  public ActionPair(@NotNull File file, @NotNull OpType opType) {
    this.file = file;
    this.opType = opType;
  }

  @NotNull
  public File getFile() {
    return file;
  }

  @NotNull
  public OpType getOpType() {
    return opType;
  }

  /**
   * Two pairs are equal when file and operation both match, and the hash is built from the same
   * two fields, so pairs can serve as set or map keys.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ActionPair that = (ActionPair) o;

    if (!file.equals(that.file)) return false;
    return opType == that.opType;
  }

  @Override
  public int hashCode() {
    return 31 * file.hashCode() + opType.hashCode();
  }
}
