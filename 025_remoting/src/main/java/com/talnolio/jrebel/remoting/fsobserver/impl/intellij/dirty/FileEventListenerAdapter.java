package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import java.io.File;

/**
 * Every event makes the changed file dirty: listeners override {@link #onFileDirty(File)}.
 */
public abstract class FileEventListenerAdapter implements FileEventListener {

  @Override
  public boolean isRecursive() {
    return true;
  }

  @Override
  public void onFileDirty(File fileOrDir) {
  }

  @Override
  public void onFileChange(File file) {
    onFileDirty(file);
  }

  @Override
  public void onFileAdd(File file) {
    onFileDirty(file);
  }

  @Override
  public void onFileRemove(File file) {
    onFileDirty(file);
  }

  @Override
  public void onFailure() {
  }
}
