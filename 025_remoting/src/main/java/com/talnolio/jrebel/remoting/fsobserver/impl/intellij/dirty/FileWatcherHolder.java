/*
 * Lazily creates one process-wide FileWatcher, initialised with a jrfsnotify folder under the
 * JRebel temp directory. getInstance is synchronized, so concurrent first calls build only one
 * holder. If construction throws, instance stays null and the next call tries again.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FileWatcher;

import java.io.File;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileWatcherHolder {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileWatcherHolder.class);

  private static FileWatcherHolder instance;
  private final FileWatcher fileWatcher;


  public static synchronized FileWatcherHolder getInstance() throws Exception {
    if (instance == null) {
      instance = new FileWatcherHolder();
    }
    return instance;
  }

  private FileWatcherHolder() throws Exception {
    fileWatcher = new FileWatcher();
    fileWatcher.init(getTempDir());
  }

  private File getTempDir() {
    File tmpDir = new File(JRebelConfiguration.getDefault().getTempDirectory(), "jrfsnotify");
    // mkdirs is tried only when the folder is missing; if it cannot be created, construction fails
    // with RuntimeException.
    if(!tmpDir.exists() && !tmpDir.mkdirs()){
      throw new RuntimeException("Could not create temporary directory at " + tmpDir.getAbsolutePath());
    }
    log.debug("Using {} as temp dir for fsnotify", tmpDir);
    return tmpDir;
  }

  public FileWatcher getWatcher() {
    return fileWatcher;
  }
}
