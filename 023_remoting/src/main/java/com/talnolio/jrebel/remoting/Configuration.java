/*
 * Holds the mapping from local directories to remote paths: plain classpath directories plus web
 * links, where each link has its own directories and a target prefix. getDirectories flattens both
 * kinds into one list, classpath directories first, and getRebelFile walks that list to turn a
 * local source into a RebelFile for the first directory whose computed remote path matches its
 * pattern. isManagedResource checks a remote path against the classpath directories, or, for other
 * resource types, against the directories of links whose target prefixes that path. Getters for
 * unset lists return empty lists, so callers can iterate without null checks.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration represents the responsibility of mapping local paths to remote
 * equivalents.
 *
 */
public class Configuration {
  private String remoteId;
  private List<Dir> classPaths;
  private List<Link> webPaths;
  /**
   * The setter stores a copy of the given array, so later changes to the caller's array do not
   * reach it; the getter hands back the stored array itself.
   */
  private byte[] publicKey;

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public List<Dir> getClassPaths() {
    if (classPaths != null) {
      return classPaths;
    }
    // An empty list from Collections.emptyList rejects adds, so callers must not modify the result
    // when nothing was set.
    return Collections.emptyList();
  }

  public void setClassPaths(List<Dir> classPaths) {
    this.classPaths = classPaths;
  }

  public List<Link> getWebPaths() {
    if (webPaths != null) {
      return webPaths;
    }
    return Collections.emptyList();
  }

  public void setWebPaths(List<Link> webPaths) {
    this.webPaths = webPaths;
  }

  public byte[] getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(byte[] key) {
    if (key == null) {
      publicKey = null;
    } else {
      publicKey = new byte[key.length];
      System.arraycopy(key, 0, publicKey, 0, key.length);
    }
  }

  /**
   * @return the classpath dirs and the dirs of every web link
   */
  public List<Dir> getDirectories() {
    // Copied into a new list so that adding the link directories does not change the stored
    // classpath list.
    List<Dir> dirs = new ArrayList<Dir>(getClassPaths());
    for (Link link : getWebPaths()) {
      dirs.addAll(link.dirs);
    }
    return dirs;
  }

  /**
   * @return a {@link RebelFile} for a given local file. Matches local paths against
   *         {@link Dir#calculateRemotePath(File)} to resolve the remote path.
   */
  public RebelFile getRebelFile(Source localFile) {
    for (Dir dir : getDirectories()) {
      String remotePath = dir.calculateRemotePath(new File(localFile.getPath()));
      if (dir.matchesPattern(remotePath)) {
        //Make sure that we're sending only webappfiles
        if (dir.getResType() == ResType.classpath || !remotePath.contains("WEB-INF/lib")) {
          // For web directories, a remote path containing WEB-INF/lib is skipped and the loop
          // moves on to later directories; classpath directories accept any matching path.
          return new RebelFile(localFile, remotePath, dir);
        }
      }
    }
    // Null means no directory claimed the file; the caller treats it as not managed.
    return null;
  }

  public boolean isManagedResource(String remotePath, ResType resType) {
    if (resType == ResType.classpath) {
      for (Dir dir : getClassPaths()) {
        if (dir.matchesPattern(remotePath)) {
          return true;
        }
      }
    } else {
      for (Link link : getWebPaths()) {
        // Only links whose target is a prefix of the remote path have their directories tested.
        if (remotePath.startsWith(link.target)) {
          for (Dir dir : link.dirs) {
            if (dir.matchesPattern(remotePath)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
}
