package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileEventListener;

import java.io.File;

/**
 * Watches files and directories and passes their changes to the registered listeners.
 */
public interface FileSystemMonitor {

  void register(File fileOrDir, FileEventListener listener);

  void unregister(FileEventListener listener);
}
