/*
 * Keeps a snapshot of a directory tree as linked nodes, each recording its file's last-modified
 * time and length when the node is built. registerChildren and registerIfNotExists build the tree
 * eagerly from disk and skip files the monitored directory ignores. setDirty marks a node and
 * records the path to it in every ancestor's dirtyChildren, so later walks visit only changed
 * branches. getDifference turns the marked branches into add, change and delete actions by
 * checking the disk, and mergeWithUpdate then builds the next tree, reusing clean subtrees and
 * rescanning dirty ones. Nodes are equal when their files are equal, so each set holds at most one
 * node per path.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileAddAction;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileChangeAction;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileDeleteAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileNode {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileNode.class);
    /**
     * When true, a file whose timestamp changed but whose length still matches the snapshot is not
     * reported as changed; the default is false.
     */
    private static final boolean COMPARE_FILE_SIZE = RebelConf.getBooleanOrDefault("rebel.ide.fs.compare_file_size", false);

    private final Collection<FileNode> children = new HashSet<FileNode>();
    /**
     * Holds the direct children on the path to a dirty node; because equality is by file, contains
     * checks against children match by path.
     */
    private final Collection<FileNode> dirtyChildren = new HashSet<FileNode>();
    private FileNode parent;
    private final File currentFile;

    private boolean isDirty = false;
    private MonitoredDirectory monitoredDirectory;
    /**
     * Taken once in the constructor; File returns 0 for both when the file is missing.
     */
    private final long lastModifiedTimestamp;
    private final long fileSize;

    public FileNode(@Nullable FileNode parent, @NotNull File currentFile, @NotNull MonitoredDirectory monitoredDirectory) {
        this.currentFile = currentFile;
        this.parent = parent;
        this.monitoredDirectory = monitoredDirectory;
        this.lastModifiedTimestamp = currentFile.lastModified();
        this.fileSize = currentFile.length();
    }

    /**
     * Descends into the known child whose path contains the file; if none does, the file becomes a
     * direct child of this node even when it lies deeper, so registering /a/b/c on /a with no /a/b
     * child adds /a/b/c under /a.
     */
    public void registerIfNotExists(@NotNull File file) {
        if (monitoredDirectory.isIgnored(file))
            return;

        // if the file doesn't exists at current level or
        // file is the same as current one we cancel operation
        if (!file.exists() || file.equals(currentFile)) {
            log.trace("Do I exist? " + file.exists());
            log.trace("am same file? " + file.equals(currentFile));
            return;
        }

        // file might be child of one of the current node children
        for (FileNode fn : children) {
            // isParentOf is false for equal paths, so an already known child falls through to the
            // equality test and nothing is added.
            if (isParentOf(fn.currentFile, file)) {
                fn.registerIfNotExists(file);
                return;
            } else if (fn.currentFile.equals(file)) {
                return;
            }
        }
        log.trace("registering new file " + file + " to " + this);
        FileNode newChild = new FileNode(this, file, monitoredDirectory);
        // The new child scans its own directory before it is added, so the whole subtree is built
        // at once.
        newChild.registerChildren();
        children.add(newChild);
    }

    public void registerChildren() {
        File[] files = currentFile.listFiles();
        // listFiles gives null for plain files or on an I/O error, so such nodes stay leaves.
        if (files == null) {
            log.trace("I have no children: " + this);
            return;
        }
        log.trace("I have children: " + Arrays.asList(files));
        for (File f : files) {
            registerIfNotExists(f);
        }
    }

    @Nullable
    public FileNode getNodeFor(@NotNull File file) {
        if (currentFile != null && currentFile.equals(file)) {
            log.trace("file " + file.getAbsolutePath() + " is same as current node: " + this);
            return this;
        }

        // This check comes after the equality test, so asking a node for its own file returns it
        // even if that file was deleted.
        if (!file.exists()) {
            log.trace("couldn't fine node for file, as file doesn't exists");
            return null;
        }

        log.trace("checking if children of " + this + " have anything about " + file.getAbsolutePath());
        log.trace("children: " + children);
        for (FileNode fn : children) {
            if (isParentOf(fn.currentFile, file)) {
                return fn.getNodeFor(file);
            } else if (fn.currentFile.equals(file)) {
                log.trace("one of the children is the node - " + fn);
                return fn;
            }
        }

        log.trace("couldn't find any nodes for file " + file + " at " + this);
        return null;
    }

    public void setDirty() {
        isDirty = true;
        log.trace("im now dirty: " + this);
        if (parent != null) {
            // The parent records this node and passes the mark on up to the root.
            parent.addDirty(this);
        }
    }

    private void addDirty(@NotNull FileNode fn) {
        // The set ignores a repeated add, but the call still walks to the root each time.
        boolean isNew = dirtyChildren.add(fn);
        log.trace(super.toString() + ": added new node as dirty?: " + isNew);
        log.trace(super.toString() + ": what's in me?: " + dirtyChildren);
        log.trace(super.toString() + ": am I empty?: " + dirtyChildren.isEmpty());
        log.trace(super.toString() + ": i (" + this + ") have dirty child: " + fn);
        if (parent != null)
            parent.addDirty(this);
    }

    /**
     * Merge current node with node representing current folder content
     * <p/>
     * Important! Updates nodes in-place! Don't expect immutability
     */
    @NotNull
    public FileNode mergeWithUpdate(@NotNull FileNode newNode) { return mergeWithUpdate(newNode, false); }

    /**
     * Three cases: with no marks this old node is kept and only takes over the new node's parent;
     * a dirty node, or one merged as a dirty child, has newNode rescan the disk; otherwise clean
     * children are moved under newNode and each dirty child is merged into a fresh node for its
     * file with thisIsDirtyChild true, which makes that child's whole subtree be rescanned. The
     * returned tree carries no dirty marks, and the old clean children get their parent reassigned
     * in place.
     */
    @NotNull
    private FileNode mergeWithUpdate(@NotNull FileNode newNode, boolean thisIsDirtyChild) {
        // nothing changed: keep myself, just take over the parent of the new node
        if (!thisIsDirtyChild && dirtyChildren.isEmpty() && !isDirty) {
            log.trace("i don't have any changes: " + this);
            parent = newNode.parent;
            return this;
        }

        if (isDirty || thisIsDirtyChild) {
            log.trace(super.toString() + ": i am dirty: " + this);
            newNode.registerChildren();
        } else {
            log.trace("i am not dirty: " + this);

            // assuming we're not dirty
            // clean children are moved to the new node
            // dirty children are merged separately

            log.trace("I got children: " + children);
            log.trace("I got dirty children: " + dirtyChildren);

            for (FileNode newNodeChild : children) {
                if (!dirtyChildren.contains(newNodeChild)) {
                    newNode.children.add(newNodeChild);
                    newNodeChild.parent = newNode;
                    log.trace(super.toString() + ": just adding, as it's clean " + newNodeChild);
                }
            }

            log.trace("merging children: " + dirtyChildren);

            // go through all dirty children and merge them
            for (FileNode dirtyChild : dirtyChildren) {
                // we give clean replacement node to children as there might be overall changes in current folder
                FileNode newChild = new FileNode(newNode, dirtyChild.currentFile, monitoredDirectory);
                FileNode mergedChild = dirtyChild.mergeWithUpdate(newChild, true);
                newNode.children.add(mergedChild);
            }
        }

        return newNode;
    }

    @NotNull
    public List<ActionPair> getDifference(@Nullable FileNode updatedNode) {
        log.trace(super.toString() + ": my current dirty children: " + dirtyChildren);
        log.trace(super.toString() + ": my current children: " + children);

        // if root was deleted - fast path to delete everything
        if (updatedNode == null || !updatedNode.currentFile.exists()) {
            log.trace("don't exist anymore - all deleted: " + this);
            // Each direct child becomes one delete action; nested files are not listed separately.
            return getAllFilesAsDeleted();
        }

        // *** from here I expect that updated node is exists ***

        // if neither I nor any of my children are dirty, nothing was changed
        if (!isDirty && dirtyChildren.isEmpty()) {
            log.trace(super.toString() + ": absolutely nothing was changed: " + this);
            return Collections.emptyList();
        }

        // A dirty node cannot trust its known children, so its whole level is compared against the
        // disk.
        if (isDirty) {
            // compare my known children against the file system
            return getDifferenceAgainstFs();
        } else {
            // *** from here I expect that current node is not dirty ***

            List<ActionPair> differences = new ArrayList<ActionPair>();
            for (FileNode dirtyChild : dirtyChildren) {
                if (!dirtyChild.currentFile.exists()) {
                    differences.add(new FileDeleteAction(dirtyChild, monitoredDirectory.getDir()));
                    continue;
                }

                // A child in dirtyChildren with no marks of its own is checked directly against
                // the disk.
                if (!dirtyChild.isDirty && dirtyChild.dirtyChildren.isEmpty()) {
                    differences.addAll(dirtyChild.getDifferenceAgainstFs());
                } else {
                    // compare the dirty child against its counterpart in the updated tree
                    differences.addAll(dirtyChild.getDifference(updatedNode.getNodeFor(dirtyChild.currentFile)));
                }
            }

            return differences;
        }
    }
    @NotNull
    private List<ActionPair> getDifferenceAgainstFs() {

        // if I don't exists anymore
        // consider everything same as children as deleted
        if (!currentFile.exists()) {
            log.trace("don't exist anymore - all deleted: " + this);
            return getAllFilesAsDeleted();
        }

        // go through all children and verify if everything is as I expect
        List<ActionPair> differences = new ArrayList<ActionPair>();
        for (FileNode fn : children) {
            if (!fn.currentFile.exists()) {
                differences.add(new FileDeleteAction(fn, monitoredDirectory.getDir()));
                log.trace("Found deleted file : " + fn.currentFile);
                continue;
            }

            // Anything that is not a plain file, such as a directory, is treated as a directory
            // and compared recursively.
            if (!fn.currentFile.isFile()) {
                differences.addAll(fn.getDifferenceAgainstFs());
            } else {
                if (fn.lastModifiedTimestamp == fn.currentFile.lastModified()) {
                    log.trace("File {} wasn't actually changed as is has same timestamp, skipping", fn.currentFile);
                    continue;
                }
                if (COMPARE_FILE_SIZE && fn.fileSize == fn.currentFile.length()) {
                    log.trace("File {} wasn't actually changed as is has same length, skipping", fn.currentFile);
                    continue;
                }
                differences.add(new FileChangeAction(fn, monitoredDirectory.getDir()));
                log.trace("Found changed file : " + fn.currentFile);
            }
        }

        File[] files = currentFile.listFiles();

        // for each file on my current disk
        // make sure I know something about it already
        if (files != null) {
            for (File f : files) {
                // skip ignored and already known files
                if (monitoredDirectory.isIgnored(f)) {
                    continue;
                }

                if (hasChild(f)) {
                    continue;
                }

                // The scanned node is not stored in children, so this call leaves the tree
                // unchanged.
                FileNode newNode = new FileNode(this, f, monitoredDirectory);
                newNode.registerChildren();
                differences.addAll(newNode.getAllFilesAsAdded());
            }
        }

        return differences;
    }
    private boolean hasChild(@NotNull File f) {
        // A linear scan over the children by path.
        for (FileNode fn : children) {
            if (fn.currentFile.equals(f)) {
                return true;
            }
        }

        return false;
    }
    @NotNull
    private Collection<ActionPair> getAllFilesAsAdded() {
        Collection<ActionPair> added = new ArrayList<ActionPair>();
        if (currentFile.isFile()) {
            added.add(new FileAddAction(this, monitoredDirectory.getDir()));
            log.trace("Found added file : " + currentFile);
        } else {
            if (currentFile.exists()) {

                for (FileNode fn : children) {
                    added.addAll(fn.getAllFilesAsAdded());
                }
            } else {
                return Collections.emptyList();
            }
        }

        return added;
    }
    @NotNull
    private List<ActionPair> getAllFilesAsDeleted() {
        List<ActionPair> deleted = new ArrayList<ActionPair>();

        for (FileNode fn : children) {
            deleted.add(new FileDeleteAction(fn, monitoredDirectory.getDir()));
        }

        return deleted;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    /**
     * Works on paths alone, walking up the file's ancestors: for parent /a and file /a/b/c it
     * tests /a/b/c, then /a/b, then /a and matches. Paths are not made canonical, so a relative
     * path never matches an absolute one.
     */
    private boolean isParentOf(@NotNull File parent, @NotNull File file) {
        if (parent.equals(file))
            return false;

        File currentParent = file;
        while (currentParent != null) {
            if (parent.equals(currentParent)) {
                return true;
            }

            currentParent = currentParent.getParentFile();
        }
        return false;
    }

    @Override
    public String toString() {
        return "FileNode{" +
                "currentFile=" + currentFile +
                ", isDirty=" + isDirty +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileNode fileNode = (FileNode) o;

        // Only the file counts, so dirty state and snapshot values do not affect equality or
        // hashing.
        return currentFile.equals(fileNode.currentFile);
    }

    @Override
    public int hashCode() {
        return currentFile.hashCode();
    }

    @Nullable
    public FileNode getClosestNode(@NotNull File file) {
        if (currentFile.equals(file))
            return this;

        if (file.exists() && isParentOf(currentFile, file)) {
            // if a child is the file, return it
            // if a child contains the file, drill down; if nothing closer is found there, stop and take this node

            for (FileNode fn : children) {
                if (isParentOf(fn.currentFile, file)) {
                    FileNode set = fn.getClosestNode(file);
                    // If the drill-down gives null, the loop stops and this node is returned as
                    // the closest one.
                    if (set != null)
                        return set;
                    else
                        break;
                } else {
                    if (fn.currentFile.equals(file)) {
                        log.trace("one of the children is the node - " + fn);
                        return fn;
                    }
                }
            }
            // if file is inside current folder, but is not under any of the known children
            return this;
        }

        // file doesn't exist or is not under this node
        return null;
    }
}
