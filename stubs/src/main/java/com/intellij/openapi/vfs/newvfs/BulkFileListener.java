package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

/** Stand-in for IntelliJ IDEA's BulkFileListener: hears file system changes after they are made. */
public interface BulkFileListener {
  void after(List<? extends VFileEvent> events);

  class Adapter implements BulkFileListener {
    @Override
    public void after(List<? extends VFileEvent> events) {
    }
  }
}
