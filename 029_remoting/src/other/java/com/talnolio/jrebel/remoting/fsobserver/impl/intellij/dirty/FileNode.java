/*
 * A node in an in-memory mirror of a directory tree, holding its file, its children and the file's
 * modification time when the node was made. setDirty marks a node and adds it to each ancestor's
 * dirtyChildren, so later walks can skip clean subtrees. mergeWithUpdate builds the next tree by
 * reusing clean subtrees and re-scanning dirty ones from disk; getDifference then compares the old
 * tree with that new tree to produce add, change and delete actions. Nodes are equal by file
 * alone, which lets child sets from the old and new tree be matched against each other.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileAddAction;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileChangeAction;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions.FileDeleteAction;

import java.io.File;
import java.util.ArrayList;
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
     * Both sets are hash sets keyed by file through equals and hashCode, so adding a node for a
     * file already present keeps the existing node.
     */
    private final Collection<FileNode> children = new HashSet<>();
    private final Collection<FileNode> dirtyChildren = new HashSet<>();
    /**
     * Not final: mergeWithUpdate repoints reused clean nodes at their parent in the new tree.
     */
    private FileNode parent;
    private final File currentFile;
    private boolean isDirty = false;
    private MonitoredDirectory monitoredDirectory;
    /**
     * Read once at construction; a dirty directory's files that sit in both trees are reported as
     * changed only when the disk value differs from this one.
     */
    private final long lastModifiedTimestamp;

    public FileNode(@Nullable FileNode parent, @NotNull File currentFile, @NotNull MonitoredDirectory monitoredDirectory) {
        this.currentFile = currentFile;
        this.parent = parent;
        this.monitoredDirectory = monitoredDirectory;
        this.lastModifiedTimestamp = currentFile.lastModified();
    }

    /**
     * Places the file at the right depth: descends into a child that is its ancestor, stops if a
     * child already is the file, otherwise attaches a new node here and scans it. Example: this is
     * /a with child /a/b; registering /a/b/c recurses into /a/b, which attaches c. Ignored names
     * are never added, so an ignored folder's whole subtree stays out of the tree.
     */
    public void registerIfNotExists(@NotNull File file) {
        if (monitoredDirectory.isIgnored(file)) {
            return;
        }
        if (!file.exists() || file.equals(this.currentFile)) {
            log.trace("Do I exist? " + file.exists());
            log.trace("am same file? " + file.equals(this.currentFile));
            return;
        }
        for (FileNode child : children) {
            if (isParentOf(child.currentFile, file)) {
                child.registerIfNotExists(file);
                return;
            }
            if (child.currentFile.equals(file)) {
                return;
            }
        }

        log.trace("registering new file " + file + " to " + this);
        FileNode fileNode = new FileNode(this, file, monitoredDirectory);
        fileNode.registerChildren();
        this.children.add(fileNode);
    }

    public void registerChildren() {
        // listFiles gives null for a regular file or on an I/O error, so leaves stop here.
        if (this.currentFile.listFiles() == null) {
            log.trace("I have no children: " + this);
            return;
        }
        log.trace("I have children: " + this.currentFile.listFiles());
        for (File child : this.currentFile.listFiles()) {
            registerIfNotExists(child);
        }
    }


    @Nullable
    public FileNode getNodeFor(@NotNull File file) {
        if (this.currentFile != null && this.currentFile.equals(file)) {
            log.trace("file " + file.getAbsolutePath() + " is same as current node: " + this);
            return this;
        }

        // A missing file never resolves, which later makes getDifference report a deleted dirty
        // child as gone.
        if (!file.exists()) {
            log.trace("couldn't fine node for file, as file doesn't exists");
            return null;
        }

        log.trace("checking if children of "+ this + " have anything about " + file.getAbsolutePath());
        log.trace("children: " + this.children);

        for (FileNode child : children) {
            if (isParentOf(child.currentFile, file)) {
                return child.getNodeFor(file);
            }
            if (child.currentFile.equals(file)) {
                log.trace("one of the children is the node - " + child);
                return child;
            }
        }
        log.trace("couldn't find any nodes for file " + file + " at " + this);
        return null;
    }


    /**
     * Marks only this node dirty; ancestors just record it. Example: dirtying /r/a/b adds b to a's
     * dirtyChildren and a to r's, while a and r stay not dirty.
     */
    public void setDirty() {
        this.isDirty = true;
        log.trace("im now dirty: " + this);
        if (parent != null) {
            parent.addDirty(this);
        }
    }

    private void addDirty(@NotNull FileNode node) {
        boolean set = this.dirtyChildren.add(node);
        log.trace(super.toString() + ": added new node as dirty?: " + set);
        log.trace(super.toString() + ": what's in me?: " + this.dirtyChildren);
        log.trace(super.toString() + ": am I empty?: " + this.dirtyChildren.isEmpty());
        log.trace(super.toString() + ": i (" + this + ") have dirty child: " + node);
        if (parent != null) {
            parent.addDirty(this);
        }
    }

    @NotNull
    public FileNode mergeWithUpdate(@NotNull FileNode newValue) {
        if (dirtyChildren.isEmpty() && !isDirty) {
            log.trace("i don't have any changes: " + this);
            this.parent = newValue.parent;
            return this;
        } else if (!isDirty) {
            log.trace("i am not dirty: " + this);
            log.trace("I got children: " + this.children);
            log.trace("I got dirty children: " + this.dirtyChildren);

            for (FileNode child : this.children) {
                if (!this.dirtyChildren.contains(child)) {
                    newValue.children.add(child);
                    child.parent = newValue;
                    log.trace(super.toString() + ": just adding, as it's clean " + child);
                }
            }

            log.trace("merging children: " + this.dirtyChildren);

            for (FileNode dirtyChild : this.dirtyChildren) {
                newValue.children.add(dirtyChild.mergeWithUpdate(new FileNode(newValue, dirtyChild.currentFile, monitoredDirectory)));
            }
        } else {
            log.trace(super.toString() + ": i am dirty: " + this);
            newValue.registerChildren();
        }
        return newValue;
    }

    @NotNull
    public List<ActionPair> getDifference(@Nullable FileNode updatedNode) {
        log.trace(super.toString() + ": my current dirty children: " + this.dirtyChildren);
        log.trace(super.toString() + ": my current children: " + this.children);

        if (updatedNode == null || !updatedNode.getCurrentFile().exists()) {
            log.trace("don't exist anymore - all deleted: " + this);
            return this.getAllFilesAsDeleted();
        } else if (!this.isDirty && this.dirtyChildren.isEmpty()) {
            log.trace(super.toString() + ": absolutely nothing was changed: " + this);
            return Collections.emptyList();
        }

        List<ActionPair> result = new ArrayList<ActionPair>();

        result.addAll(this.getChangesFromDirtyChildren(updatedNode));

        result.addAll(this.getChangesFromDirtySelf(updatedNode));

        return result;
    }

    @NotNull
    private Collection<ActionPair> getChangesFromDirtyChildren(@NotNull FileNode updatedNode) {
        if (this.dirtyChildren.isEmpty()) return Collections.emptyList();

        List<ActionPair> result = new ArrayList<ActionPair>();

        for (FileNode dirtyChild : this.dirtyChildren) {
            // getNodeFor finds the counterpart in the new tree by path; null for a vanished file,
            // which makes the child report deletions.
            result.addAll(dirtyChild.getDifference(updatedNode.getNodeFor(dirtyChild.currentFile)));
        }

        return result;
    }

    @NotNull
    private Collection<ActionPair> getChangesFromDirtySelf(@NotNull FileNode updatedNode) {
        if (!this.isDirty) return Collections.emptyList();

        List<ActionPair> result = new ArrayList<ActionPair>();

        for (FileNode child : children) {
            if (dirtyChildren.contains(child)) {
                continue;
            }
            // contains matches by path, so the old node stands for the same file in the new tree
            // and its stored time is compared with the disk value.
            if (updatedNode.children.contains(child)) {
                if (child.currentFile.isFile()) {
                    if (child.lastModifiedTimestamp == child.currentFile.lastModified()) {
                        log.trace("File {} wasn't actually changed, skipping", child.currentFile);
                        continue;
                    }
                    result.add(new FileChangeAction(child));
                    log.trace("Found changed file : " + child.currentFile);
                }
            } else {
                result.add(new FileDeleteAction(child));
                log.trace("Found deleted file : " + child.currentFile);
            }
        }

        for (FileNode child : updatedNode.children) {
            if (!this.children.contains(child)) {
                result.addAll(child.getAllFilesAsAdded());
            }
        }

        return result;
    }

    @NotNull
    private Collection<ActionPair> getAllFilesAsAdded() {
        List<ActionPair> result = new ArrayList<>();
        if (this.currentFile.isFile()) {
            result.add(new FileAddAction(this));
            log.trace("Found added file : " + this.currentFile);
        } else if (this.currentFile.exists()) {
            for (FileNode child : children) {
                result.addAll(child.getAllFilesAsAdded());
            }
        } else {
            return Collections.emptyList();
        }

        return result;
    }

    @NotNull
    private List<ActionPair> getAllFilesAsDeleted() {
        // Goes one level only: each direct child gives one delete action, in hash set order.
        List<ActionPair> result = new ArrayList<ActionPair>();

        for (FileNode child : children) {
            result.add(new FileDeleteAction(child));
        }

        return result;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    /**
     * True only when parent is a strict ancestor of who, found by walking getParentFile.
     * Comparison uses File.equals on paths as given, so a relative and an absolute form of one
     * path do not match. Example: /a and /a/b/c: /a/b/c, then /a/b, then /a matches.
     */
    private boolean isParentOf(@NotNull File parent, @NotNull File who) {
        if (parent.equals(who)) {
            return false;
        }
        while (who != null) {
            if (parent.equals(who)) {
                return true;
            }
            who = who.getParentFile();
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

        if (!currentFile.equals(fileNode.currentFile)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return currentFile.hashCode();
    }

    @Nullable
    public FileNode getClosestNode(@NotNull File to) {
        if (this.currentFile.equals(to)) {
            return this;
        }
        if (to.exists() && isParentOf(currentFile, to)) {
            for (FileNode child : children) {
                if (!isParentOf(child.currentFile, to)) {
                    if (child.currentFile.equals(to)) {
                        log.trace("one of the children is the node - " + child);
                        return child;
                    }
                    continue;
                }

                FileNode closest = child.getClosestNode(to);
                if (closest != null) {
                    return closest;
                } else {
                    break;
                }
            }
            return this;
        }
        return null;
    }
}
