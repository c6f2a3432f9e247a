package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import java.io.File;

/**
 * Receives the file system events of a watched root.
 */
public interface FileEventListener {

  /**
   * @return whether the whole tree under the root is watched, not only its direct children
   */
  boolean isRecursive();

  /**
   * @param fileOrDir what changed, or null when anything under the root may have changed
   */
  void onFileDirty(File fileOrDir);

  void onFileChange(File file);

  void onFileAdd(File file);

  void onFileRemove(File file);

  /**
   * The root could not be watched.
   */
  void onFailure();
}
