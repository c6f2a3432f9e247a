package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import java.io.File;

/**
 * Watches one file: listens to its directory and passes on only the events of that file to its parent listener.
 */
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

  @Override
  public boolean isRecursive() {
    return false;
  }

  @Override
  public void onFileDirty(File fileOrDir) {
    if (fileOrDir == null || fileOrDir.isDirectory() || matches(fileOrDir)) {
      parent.onFileDirty(fileOrDir);
    }
  }

  @Override
  public void onFileChange(File file) {
    if (matches(file)) {
      parent.onFileChange(file);
    }
  }

  @Override
  public void onFileAdd(File file) {
    if (matches(file)) {
      parent.onFileAdd(file);
    }
  }

  @Override
  public void onFileRemove(File file) {
    if (matches(file)) {
      parent.onFileRemove(file);
    }
  }

  @Override
  public void onFailure() {
    parent.onFailure();
  }
}
