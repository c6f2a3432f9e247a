/*
 * Builds an in-memory tree of a monitored directory with one node per file or folder, each
 * remembering its modification time and size when created. setDirty marks a node and records the
 * path to it in each ancestor's dirtyChildren. Change detection pairs the old tree with a freshly
 * built one: getDifference walks only dirty paths and yields add, change and delete actions.
 * mergeWithUpdate grafts the clean old subtrees onto the new root. Nodes are equal by file alone,
 * so set lookups match nodes of the two trees by path.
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
   * Off unless rebel.ide.fs.compare_file_size is true; when on, a file whose length is unchanged
   * is not reported even if its timestamp moved.
   */
  private static final boolean COMPARE_FILE_SIZE = RebelConf.getBooleanOrDefault("rebel.ide.fs.compare_file_size", false);
  private final Collection<FileNode> children = new HashSet<FileNode>();
  /**
   * Children that are dirty or have a dirty descendant, filled upward by addDirty.
   */
  private final Collection<FileNode> dirtyChildren = new HashSet<FileNode>();
  private FileNode parent;
  private final File currentFile;
  private boolean isDirty = false;
  private MonitoredDirectory monitoredDirectory;
  /**
   * Captured once at construction and compared against the live file to skip untouched files.
   */
  private final long lastModifiedTimestamp;
  private final long fileSize;

  public FileNode(@Nullable FileNode parent, @NotNull File focus, @NotNull MonitoredDirectory monitoredDirectory) {
    this.currentFile = focus;
    this.parent = parent;
    this.monitoredDirectory = monitoredDirectory;
    this.lastModifiedTimestamp = focus.lastModified();
    this.fileSize = focus.length();
  }

  /**
   * Inserts file under the deepest known ancestor, descending through the child whose path
   * contains it. Ignored or missing files, files already present and this node's own file are
   * skipped. A new node scans its own contents at once, so adding a folder registers its whole
   * subtree.
   */
  public void registerIfNotExists(@NotNull File file) {
    if (monitoredDirectory.isIgnored(file)) {
      return;
    }
    if (!file.exists() || file.equals(currentFile)) {
      log.trace("Do I exist? " + file.exists());
      log.trace("am same file? " + file.equals(currentFile));
      return;
    }
    for (FileNode child : children) {
      if (isParentOf(child.currentFile, file)) {
        child.registerIfNotExists(file);
        return;
      } else if (child.currentFile.equals(file)) {
        return;
      }
    }
    log.trace("registering new file " + file + " to " + this);
    FileNode node = new FileNode(this, file, monitoredDirectory);
    node.registerChildren();
    children.add(node);
  }

  public void registerChildren() {
    // listFiles gives null for a plain file or on an I/O error, which ends the recursion.
    File[] files = currentFile.listFiles();
    if (files == null) {
      log.trace("I have no children: " + this);
      return;
    }
    log.trace("I have children: " + Arrays.asList(files));
    for (File file : files) {
      registerIfNotExists(file);
    }
  }

  /**
   * Finds the node for exactly this file, following only the first child that is an ancestor.
   * Returns null once the file no longer exists on disk or when no child leads to it.
   */
  @Nullable
  public FileNode getNodeFor(@NotNull File file) {
    if (currentFile != null && currentFile.equals(file)) {
      log.trace("file " + file.getAbsolutePath() + " is same as current node: " + this);
      return this;
    }
    if (!file.exists()) {
      log.trace("couldn't fine node for file, as file doesn't exists");
      return null;
    }
    log.trace("checking if children of " + this + " have anything about " + file.getAbsolutePath());
    log.trace("children: " + children);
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
   * Propagates upward through addDirty, so every ancestor lists the path down to this node.
   */
  public void setDirty() {
    isDirty = true;
    log.trace("im now dirty: " + this);
    if (parent != null) {
      parent.addDirty(this);
    }
  }

  /**
   * Keeps propagating to the root even when the child was already recorded.
   */
  private void addDirty(@NotNull FileNode child) {
    boolean newNode = dirtyChildren.add(child);
    log.trace(super.toString() + ": added new node as dirty?: " + newNode);
    log.trace(super.toString() + ": what's in me?: " + dirtyChildren);
    log.trace(super.toString() + ": am I empty?: " + dirtyChildren.isEmpty());
    log.trace(super.toString() + ": i (" + this + ") have dirty child: " + child);
    if (parent != null) {
      parent.addDirty(this);
    }
  }

  /**
   * Produces the node that replaces this one after a scan. An untouched node is reused and only
   * re-pointed to newNode's parent. A clean node with dirty children moves its clean children onto
   * newNode and merges each dirty child with a fresh node for the same file. A dirty node drops
   * its old children and has newNode rescan the directory.
   */
  @NotNull
  public FileNode mergeWithUpdate(@NotNull FileNode newNode) {
    if (dirtyChildren.isEmpty() && !isDirty) {
      log.trace("i don't have any changes: " + this);
      this.parent = newNode.parent;
      return this;
    }
    if (!isDirty) {
      log.trace("i am not dirty: " + this);
      log.trace("I got children: " + children);
      log.trace("I got dirty children: " + dirtyChildren);
      for (FileNode child : children) {
        if (!dirtyChildren.contains(child)) {
          newNode.children.add(child);
          child.parent = newNode;
          log.trace(super.toString() + ": just adding, as it's clean " + child);
        }
      }

      log.trace("merging children: " + dirtyChildren);
      for (FileNode dirtyChild : dirtyChildren) {
        newNode.children.add(dirtyChild.mergeWithUpdate(new FileNode(newNode, dirtyChild.currentFile, monitoredDirectory)));
      }
    } else {
      log.trace(super.toString() + ": i am dirty: " + this);
      newNode.registerChildren();
    }
    return newNode;
  }

  /**
   * Compares this old node with newNode, its counterpart in the rescanned tree. A missing
   * counterpart or a vanished file reports each direct child as deleted, without descending. An
   * untouched node reports nothing. Otherwise changes from dirty children come first, then changes
   * from this node's own listing.
   */
  @NotNull
  public List<ActionPair> getDifference(@Nullable FileNode newNode) {
    log.trace(super.toString() + ": my current dirty children: " + dirtyChildren);
    log.trace(super.toString() + ": my current children: " + children);
    if (newNode == null || !newNode.currentFile.exists()) {
      log.trace("don't exist anymore - all deleted: " + this);
      return getAllFilesAsDeleted();
    }
    if (!isDirty && dirtyChildren.isEmpty()) {
      log.trace(super.toString() + ": absolutely nothing was changed: " + this);
      return Collections.emptyList();
    }

    List<ActionPair> diff = new ArrayList<ActionPair>();

    diff.addAll(getChangesFromDirtyChildren(newNode));
    diff.addAll(getChangesFromDirtySelf(newNode));
    return diff;
  }

  @NotNull
  private Collection<ActionPair> getChangesFromDirtyChildren(@NotNull FileNode newNode) {
    if (dirtyChildren.isEmpty()) {
      return Collections.emptyList();
    }
    List<ActionPair> changes = new ArrayList<ActionPair>();
    for (FileNode dirtyChild : dirtyChildren) {
      // getNodeFor returns null once the child's file is gone, which the recursive call turns into
      // deletes.
      changes.addAll(dirtyChild.getDifference(newNode.getNodeFor(dirtyChild.currentFile)));
    }
    return changes;
  }

  /**
   * Only a dirty node compares its own listing. Clean children still present are reported as
   * changed when they are files whose timestamp moved. Children absent from newNode are reported
   * as deleted. Children found only in newNode are reported as added, with folders expanded to
   * their files. Dirty children are left to getChangesFromDirtyChildren.
   */
  @NotNull
  private Collection<ActionPair> getChangesFromDirtySelf(@NotNull FileNode newNode) {
    if (!isDirty) {
      return Collections.emptyList();
    }
    List<ActionPair> changes = new ArrayList<ActionPair>();

    for (FileNode child : children) {
      if (!dirtyChildren.contains(child)) {
        if (newNode.children.contains(child)) {
          if (child.currentFile.isFile()) {
            // Example: captured 1000 and disk now 1000 means no change; disk now 1500 reports a
            // change, unless size checking is on and the length is equal.
            if (child.lastModifiedTimestamp == child.currentFile.lastModified()) {
              log.trace("File {} wasn't actually changed as is has same timestamp, skipping", child.currentFile);
              continue;
            }
            if (COMPARE_FILE_SIZE && child.fileSize == child.currentFile.length()) {
              log.trace("File {} wasn't actually changed as is has same length, skipping", child.currentFile);
              continue;
            }
            changes.add(new FileChangeAction(child, monitoredDirectory.getDir()));
            log.trace("Found changed file : " + child.currentFile);
          }
        } else {
          changes.add(new FileDeleteAction(child, monitoredDirectory.getDir()));
          log.trace("Found deleted file : " + child.currentFile);
        }
      }
    }
    for (FileNode newNodeChild : newNode.children) {
      if (!children.contains(newNodeChild)) {
        changes.addAll(newNodeChild.getAllFilesAsAdded());
      }
    }
    return changes;
  }

  /**
   * A folder adds nothing itself, only the files beneath it; a path that no longer exists yields
   * an empty list.
   */
  @NotNull
  private Collection<ActionPair> getAllFilesAsAdded() {
    List<ActionPair> pairs = new ArrayList<ActionPair>();
    if (currentFile.isFile()) {
      pairs.add(new FileAddAction(this, this.monitoredDirectory.getDir()));
      log.trace("Found added file : " + currentFile);
    } else if (currentFile.exists()) {
      for (FileNode child : children) {
        pairs.addAll(child.getAllFilesAsAdded());
      }
    } else {
      return Collections.emptyList();
    }
    return pairs;
  }

  @NotNull
  private List<ActionPair> getAllFilesAsDeleted() {
    List<ActionPair> pairs = new ArrayList<ActionPair>();
    for (FileNode child : children) {
      pairs.add(new FileDeleteAction(child, this.monitoredDirectory.getDir()));
    }
    return pairs;
  }

  public File getCurrentFile() {
    return currentFile;
  }

  /**
   * Walks getParentFile up from toSubdir to test for a strict ancestor: /a against /a/b/c gives
   * true, /a against /a gives false. Files are compared by pathname, so a relative and an absolute
   * spelling of the same path do not match.
   */
  private boolean isParentOf(@NotNull File suspectedParent, @NotNull File toSubdir) {
    if(suspectedParent.equals(toSubdir)){
      return false;
    }
    while (toSubdir != null) {
      if (suspectedParent.equals(toSubdir)) {
        return true;
      }
      toSubdir = toSubdir.getParentFile();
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
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    FileNode fileNode = (FileNode) o;

    if (!currentFile.equals(fileNode.currentFile)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return currentFile.hashCode();
  }

  /**
   * Returns the deepest known node on the way to file: this node for an exact match, null if the
   * file is gone or outside this node, otherwise a matching child or the result of descending into
   * the first child that is an ancestor. If that descent finds nothing, the search stops and
   * returns this node.
   */
  @Nullable
  public FileNode getClosestNode(@NotNull File file) {
    if (this.currentFile.equals(file)) {
      return this;
    }

    if (!file.exists() || !isParentOf(currentFile, file)) {
      return null;
    }

    for (FileNode child : children) {
      if (!isParentOf(child.currentFile, file)) {
        if (child.currentFile.equals(file)) {
          log.trace("one of the children is the node - " + child);
          return child;
        }
        continue;
      }

      FileNode closestNode = child.getClosestNode(file);
      if (closestNode != null) {
        return closestNode;
      }
      break;
    }

    return this;
  }
}
