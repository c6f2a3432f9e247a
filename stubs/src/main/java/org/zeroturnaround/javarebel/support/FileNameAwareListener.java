/*
 * Stand-in for the JRebel agent's API: watches one file by listening to its directory and passes on only the events
 * of that file to its parent listener.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;

public class FileNameAwareListener implements FileEventListener {

  private final String fileName;
  private final FileEventListener parent;

  public FileNameAwareListener(String fileName, FileEventListener parent) {
    this.fileName = fileName;
    this.parent = parent;
  }

  public FileEventListener getParent() {
    return parent;
  }

  private boolean matches(File file) {
    return file == null || fileName.equals(file.getName());
  }

  public boolean isRecursive() {
    return false;
  }

  public void onFileAdd(File file) {
    if (matches(file)) {
      parent.onFileAdd(file);
    }
  }

  public void onFileChange(File file) {
    if (matches(file)) {
      parent.onFileChange(file);
    }
  }

  public void onFileRemove(File file) {
    if (matches(file)) {
      parent.onFileRemove(file);
    }
  }

  public void onFileDirty(File file) {
    if (file == null || file.isDirectory() || matches(file)) {
      parent.onFileDirty(file);
    }
  }

  public void onFailure() {
    parent.onFailure();
  }
}
