/*
 * Stand-in for the JRebel agent's API: told about files added, changed and removed under a watched directory.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {

  /** Whether the files of sub-directories count too. */
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);

  void onFileDirty(File file);

  /** The agent can no longer watch the directory. */
  void onFailure();
}
