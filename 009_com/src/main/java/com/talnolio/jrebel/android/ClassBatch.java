/*
 * Wraps an ordered list of bundles, and the last bundle's diff info stands for the whole batch.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo;

import java.util.List;

public final class ClassBatch {
  final List<Bundle> classes;

  public ClassBatch(List<Bundle> classes) {
    this.classes = classes;
  }

  /**
   * An empty list throws here, because the index size minus one is then -1.
   */
  public final DiffClassInfo getLastDiffInfo() {
    return classes.get(classes.size() - 1).diffInfo;
  }
}
