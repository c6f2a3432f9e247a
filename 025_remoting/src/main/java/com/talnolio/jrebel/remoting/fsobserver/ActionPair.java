/*
 * Immutable record of one file-system event: the file, the operation type and the Dir it was seen
 * under. Equality and hash use only the file and the operation, so the same change seen under two
 * Dirs is one value in a set or map.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ActionPair {
  private final File file;
  private final OpType opType;
  private final Dir src;

  public ActionPair(@NotNull File file, @NotNull OpType opType, @NotNull Dir src) {
    this.file = file;
    this.opType = opType;
    this.src = src;
  }

  @NotNull
  public File getFile() {
    return file;
  }

  @NotNull
  public OpType getOpType() {
    return opType;
  }

  public Dir getSrc() {
    return src;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ActionPair that = (ActionPair) o;
    if (!file.equals(that.file)) {
      return false;
    }

    return opType == that.opType;
  }

  @Override
  public int hashCode() {
    int result = file.hashCode();
    // Combines the file and opType hashes, the two fields equals compares, so equal pairs share a
    // hash.
    result = 31 * result + opType.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ActionPair [file=" + file + ", opType=" + opType + "]";
  }
}
