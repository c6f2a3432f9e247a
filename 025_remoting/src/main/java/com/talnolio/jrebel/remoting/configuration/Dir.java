/*
 * Describes one configured directory: its canonical file, its include/exclude pattern, its
 * location relative to the project, its resource type and its remote prefix.
 * calculateRemotePath(File) first derives the file's path relative to the directory and then joins
 * the remote prefix through PathUtil. matchesPattern filters those relative paths.
 * containsResource compares a file's root Dir by equality. All fields are final and set once in
 * the constructor.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.util.PathUtil;
import com.talnolio.jrebel.support.resource.virtual.pattern.PathPattern;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Dir {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Dir.class);

  private final File dirFile;
  /**
   * Null means the directory lies outside the project, which isInsideProject reports.
   */
  private final String pathInsideProject;

  private final ResType resType;
  private final String remotePrefix;
  private final PathPattern pattern;

  public Dir(@NotNull File dirFile, @NotNull PathPattern pattern, @Nullable String pathInsideProject, ResType resType, String remotePrefix) {
    log.debug("Create dir for {} with pattern {}", dirFile, pattern);
    this.dirFile = dirFile;
    this.pattern = pattern;
    this.pathInsideProject = pathInsideProject;
    this.resType = resType;
    this.remotePrefix = remotePrefix;
  }

  public String getAbsolutePath() {
    return dirFile.getAbsolutePath();
  }

  public File getDirFile() {
    return dirFile;
  }

  public boolean isInsideProject() {
    return pathInsideProject != null;
  }

  public String getProjectRelativePath() {
    return pathInsideProject;
  }

  public ResType getResType() {
    return resType;
  }

  /**
   * Hashes on dirFile alone. This stays consistent with equals, because equal Dirs share dirFile.
   * Two Dirs for the same folder with different patterns share a bucket but remain distinct set
   * members.
   */
  @Override
  public int hashCode() {
    return dirFile.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (obj == this) return true;
    // Comparing classes exactly means a subclass instance never equals a plain Dir. Equality
    // ignores resType, remotePrefix and the project-relative path.
    if (getClass() == obj.getClass()) {
      Dir other = (Dir) obj;
      return dirFile.equals(other.dirFile)
             && pattern.equals(other.pattern);

    } else {
      return false;
    }
  }

  @Nullable
  public String calculateRemotePath(@NotNull File file) {
    log.trace("Calculate remote path from {} for {}", this, file);
    // The path is made relative to this directory first, so the remote path is remotePrefix joined
    // with the part below dirFile.
    return calculateRemotePath(PathUtil.calculateRelativePath(dirFile, file));
  }

  public String calculateRemotePath(String relativePath) {
    log.trace("Calculate remote path from {} for relativePath '{}'", this, relativePath);
    String remotePath = PathUtil.calculateRemotePath(remotePrefix, relativePath);
    log.trace("Calculated remote path: '{}'", remotePath);
    return remotePath;
  }

  public boolean containsResource(@NotNull RebelFile file) {
    // True only when the file's root Dir has the same directory and an equal pattern, not merely
    // when the file sits somewhere under dirFile.
    return equals(file.getRootDir());
  }

  public boolean matchesPattern(String relativePath) {
    // A null relative path never matches, and the pattern is not consulted for it.
    return relativePath != null && pattern.match(relativePath);
  }

  @Override
  public String toString() {
    // Used by the trace logs in calculateRemotePath.
    final StringBuilder sb = new StringBuilder();
    sb.append("#Dir");
    sb.append("{path=").append(dirFile.getAbsolutePath());
    sb.append(", pathInsideProject='").append(pathInsideProject).append('\'');
    sb.append(", resType=").append(resType);
    sb.append(", remotePrefix='").append(remotePrefix).append('\'');
    sb.append(", pattern=").append(pattern);
    sb.append('}');
    return sb.toString();
  }

}
