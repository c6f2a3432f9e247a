/*
 * Base for folder observers: collects the folders to watch from the configuration and fans file
 * events out to registered listeners. Subclasses detect changes and call fireListeners; once
 * dispose runs, firing, adding and removing listeners all become no-ops. Every access to the
 * listener list locks on the list itself.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Observes the configured folders and notifies file system event listeners.
 */
public abstract class FSFolderObserver {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(FSFolderObserver.class);

    /**
     * Guarded by its own monitor in every method; null entries are skipped when firing.
     */
    private final List<FSEventListener> listeners = new ArrayList<>();
    protected final List<File> observedFolders;
    protected final boolean recursive;
    protected final FSController controller;

    /**
     * Set once, by the first dispose call; compareAndSet makes that call the only one that logs
     * and clears the listeners.
     */
    protected final AtomicBoolean flagDisposed = new AtomicBoolean();

    public FSFolderObserver(@NotNull FSController controller, @NotNull Configuration configuration,
            boolean recursive) {
        log.debug("[FS] Creating FSFolderObserver (" + this.getClass().getCanonicalName() + ") for "
                + configuration + " recursive=" + recursive);
        if (controller == null) {
            throw new NullPointerException("Configuration provider is null");
        }
        this.controller = controller;
        this.recursive = recursive;

        // Computed in this constructor, so observedFolders is already filled when a subclass
        // constructor body runs.
        this.observedFolders = this.getDirectories(configuration);
    }

    public boolean isDisposed() {
        return flagDisposed.get();
    }

    /**
     * Callbacks run on the caller's thread while the list lock is held, so a listener must not add
     * or remove listeners from inside onFSEvent, as the list is being iterated at that moment.
     */
    protected void fireListeners(@NotNull File file, @NotNull OpType opType) {
        if (!isDisposed()) {
            synchronized (listeners) {
                for (FSEventListener l : listeners) {
                    if (l != null) {
                        l.onFSEvent(this, file, opType);
                    }
                }
            }
        }
    }

    public void dispose() {
        if (flagDisposed.compareAndSet(false, true)) {
            synchronized (listeners) {
                log.debug("[FS] Disposing FSFolderObserver (" + this.getClass().getCanonicalName()
                        + ") for " + observedFolders);
                listeners.clear();
            }
        }
    }

    public void addFSEventListener(@NotNull FSEventListener l) {
        if (!isDisposed()) {
            synchronized (listeners) {
                listeners.add(l);
            }
        }
    }

    public void removeFSEventListener(@NotNull FSEventListener l) {
        if (!isDisposed()) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }
    }

    /**
     * Classpath directories come first, then the directories of each web link in order; duplicates
     * are kept, and each File is built from the entry's absolute path.
     */
    private List<File> getDirectories(Configuration configuration) {
        List<File> result = new ArrayList<>();
        for (Dir dir : configuration.getClassPaths()) {
            log.info("Creating FS processor for classpath dir:" + dir.getAbsolutePath());
            result.add(new File(dir.getAbsolutePath()));
        }
        Iterator iterator = configuration.getWebPaths().iterator();
        while (iterator.hasNext()) {
            Link link = (Link) iterator.next();
            for (Dir dir : link.dirs) {
                log.info("Creating FS processor for webpath dir:" + dir.getAbsolutePath());
                result.add(new File(dir.getAbsolutePath()));
            }
        }
        return result;
    }
}
