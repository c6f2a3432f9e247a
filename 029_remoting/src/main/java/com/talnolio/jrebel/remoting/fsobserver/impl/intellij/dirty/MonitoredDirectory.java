/*
 * Mirrors one directory as a tree of nodes and turns watcher events into a list of file changes on
 * request. The watcher callback stamps the time and marks the node for the event's path dirty;
 * getChangedFiles then rebuilds only the dirty parts of the tree, diffs old against new and clears
 * the dirty list. markDirty and getChangedFiles share the instance lock, so an event cannot land
 * on a tree that is being swapped.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FileWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MonitoredDirectory {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(MonitoredDirectory.class);

    private final Dir dir;
    private final File rootFile;
    private final FileEventListener dirtyListener;
    private final List<File> dirtyFiles = new ArrayList<>();
    private final FileWatcher fileWatcher;
    private FileNode rootFileNew;
    /**
     * Written by the watcher callback and read by the scanner thread, hence volatile;
     * IntellijFSObserver waits for it to age before scanning.
     */
    private volatile long lastModifiedTimestamp;
    private final IntellijFSObserver fsObserver;

    /**
     * Set when a Linux check finds the root gone, so the watch is registered again once the root
     * reappears.
     */
    private volatile boolean wasRootFileDeleted = false;

    public MonitoredDirectory(Dir dir, IntellijFSObserver fsObserver) throws Exception {
        this.dir = dir;
        this.rootFile = dir.getDirFile();
        this.fileWatcher = FileWatcherHolder.getInstance().getWatcher();
        this.fsObserver = fsObserver;

        // The tree is built before the listener is registered, so the first event already finds a
        // root node to mark.
        rootFileNew = new FileNode(null, rootFile, this);
        rootFileNew.registerChildren();

        dirtyListener = createListener();
        fileWatcher.register(rootFile, dirtyListener);
    }

    private FileEventListener createListener() {
        return new FileEventListenerAdapter() {
            @Override
            public void onFileDirty(File dirtyFileOrDir) {
                lastModifiedTimestamp = System.currentTimeMillis();
                log.trace("Got dirty event on " + dirtyFileOrDir);
                markDirty(dirtyFileOrDir);
            }
        };
    }

    private synchronized void markDirty(File dirtyFileOrDir) {

        // Repeated events for the same path are dropped until the next getChangedFiles clears the
        // list.
        if (dirtyFiles.contains(dirtyFileOrDir)) {
            return;
        }

        FileNode node = null;
        if (dirtyFileOrDir.exists()) {
            node = rootFileNew.getNodeFor(dirtyFileOrDir);
            if (node == null) {
                // file is not in the tree yet, so the closest known ancestor is marked instead
                node = rootFileNew.getClosestNode(dirtyFileOrDir);
            }
        }
        // A deleted path, or one outside the tree, falls back to the root, so the next scan
        // re-reads the whole directory from disk.
        if (node == null) node = rootFileNew;
        log.trace("Setting " + node + " dirty");
        node.setDirty();
        dirtyFiles.add(dirtyFileOrDir);
    }

    public boolean hasChanges() {
        // A missing root counts as a change even with no dirty events, so removal of the whole
        // directory is still picked up.
        return !rootFile.exists() || !dirtyFiles.isEmpty();
    }

    /**
     * Only on Linux: once a scan sees the root missing, the next scan that sees it back drops the
     * listener and registers it again on the new directory.
     */
    private void resetListenerIfNeeded() {
        if (!EnvironmentUtil.isLinux()) {
            return;
        }
        if (!rootFile.exists()) {
            wasRootFileDeleted = true;
            return;
        }
        if (!wasRootFileDeleted) {
            return;
        }
        wasRootFileDeleted = false;

        fileWatcher.unregister(dirtyListener);
        fileWatcher.register(rootFile, dirtyListener);
    }

    public synchronized List<ActionPair> getChangedFiles() {
        resetListenerIfNeeded();

        if (!hasChanges()) {
            return Collections.emptyList();
        }

        FileNode oldTree = this.rootFileNew;
        if (rootFile.exists()) {
            // A present root is merged so clean subtrees are reused; a missing root gets a fresh
            // node with no children.
            this.rootFileNew = oldTree.mergeWithUpdate(new FileNode(null, rootFile, this));
        } else {
            this.rootFileNew = new FileNode(null, rootFile, this);
        }
        dirtyFiles.clear();

        // The old tree still holds the dirty markers, so the diff is taken from it against the new
        // tree.
        return oldTree.getDifference(this.rootFileNew);
    }


    public void dispose() {
        log.info("Disposing listener for dir " + rootFile);
        try {
            fileWatcher.unregister(dirtyListener);
        } catch (Exception e) {
            // failures while unregistering are ignored
        }
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public Dir getDir() {
        return dir;
    }

    public boolean isIgnored(File file) {
        return this.fsObserver.isIgnored(file);
    }

}
