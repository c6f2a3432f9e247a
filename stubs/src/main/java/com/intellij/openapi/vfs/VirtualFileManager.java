package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

/** Stand-in for IntelliJ IDEA's VirtualFileManager: the topic of file system changes. */
public class VirtualFileManager {
  public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<BulkFileListener>("VFS changes", BulkFileListener.class);
}
