/*
 * Stand-in for the JRebel agent's API: watches files and directories and passes their changes to the registered
 * listeners (the agent's file system monitor, which a plug-in such as the fsnotify one may provide).
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileSystemMonitor {

  void register(File fileOrDir, FileEventListener listener);

  void unregister(FileEventListener listener);
}
