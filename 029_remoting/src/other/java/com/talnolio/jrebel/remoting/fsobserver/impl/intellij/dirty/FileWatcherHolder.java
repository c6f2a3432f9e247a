/*
 * Shares one file watcher across all monitored directories, created lazily and initialized with a
 * working folder under the system temp directory.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FileWatcher;

import java.io.File;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileWatcherHolder {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileWatcherHolder.class);

    private static FileWatcherHolder instance;
    private final FileWatcher fileWatcher = new FileWatcher();


    /**
     * Synchronized lazy creation; if the watcher's init throws, the exception reaches the caller
     * and instance stays null, so the next call tries again.
     */
    public static synchronized FileWatcherHolder getInstance() throws Exception {
        if (instance == null) {
            instance = new FileWatcherHolder();
        }
        return instance;
    }

    private FileWatcherHolder() throws Exception {
        fileWatcher.init(getTempDir());
    }

    private File getTempDir() {
        // Created if missing, then handed to the watcher's init.
        File dir = new File(System.getProperty("java.io.tmpdir"), "jrfsnotify");
        if (!dir.exists())
            dir.mkdirs();
        log.debug("Using " + dir + " as temp dir for fsnotify");
        return dir;
    }

    public FileWatcher getWatcher() {
        return fileWatcher;
    }

}
