package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in for IntelliJ IDEA's VFileEvent: a change of a file, by the user or found by a refresh. */
public class VFileEvent {
  private final VirtualFile file;
  private final boolean fromRefresh;

  public VFileEvent(VirtualFile file, boolean fromRefresh) {
    this.file = file;
    this.fromRefresh = fromRefresh;
  }

  public VirtualFile getFile() {
    return file;
  }

  public String getPath() {
    return file.getPath();
  }

  public boolean isFromRefresh() {
    return fromRefresh;
  }
}
