/*
 * Describes one directory entry from rebel.xml: its canonical file, an include/exclude path
 * pattern, an optional project-relative path, a resource type and a remote prefix.
 * ConfigurationBuilder creates instances. Callers then test relative paths against the pattern and
 * turn local files or relative paths into remote paths by passing them, with the prefix, through
 * e.a. Equality rests on the file and the pattern only, and that drives both duplicate removal in
 * the builder and containsResource.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.util.e;
import com.talnolio.jrebel.support.resource.virtual.pattern.PathPattern;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Dir {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Dir.class);

  private final File dirFile;
  // Null when the directory is outside of the project,
  // e.g. WIN /c:/bb/baz and this has no pathInsideProject:
  // <dir name="/c:/foo/bar/baz">
  // But this does:
  // <dir name="${rebel.project.path}/baz">
  private final String pathInsideProject;
  private final ResType resType;
  /**
   * Holds the cleaned link target for web entries and the empty string for classpath entries, as
   * ConfigurationBuilder supplies it.
   */
  private final String remotePrefix;
  private final PathPattern pattern;

  public Dir(@NotNull File dirFile, @NotNull PathPattern pattern, @Nullable String pathInsideProject, ResType resType,
          String remotePrefix) {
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

  /**
   * @return false if the path is outside project.
   */
  public boolean isInsideProject() {
    return pathInsideProject != null;
  }

  /**
   * @return null if the path is outside project.
   */
  public String getProjectRelativePath() {
    return pathInsideProject;
  }

  public ResType getResType() {
    return resType;
  }

  @Override
  public int hashCode() {
    // Hashes the file alone while equals also compares the pattern, so equal objects always share
    // a hash, and the same folder with different patterns collides without being equal.
    return this.dirFile.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (obj == this) return true;
    if (getClass() != obj.getClass()) return false;

    Dir other = (Dir)obj;

    return this.dirFile.equals(other.dirFile)
      && this.pattern.equals(other.pattern);
  }

  @Nullable
  public String calculateRemotePath(@NotNull File targetFile) {
    log.trace("Calculate remote path from {} for {}", this, targetFile);
    // The result of e.a on dirFile and the target file goes to the String overload, which passes
    // it with remotePrefix to e.a again.
    return calculateRemotePath(e.a(dirFile, targetFile));
  }

  public String calculateRemotePath(String targetRelativePath) {
    log.trace("Calculate remote path from {} for relativePath '{}'", this, targetRelativePath);
    String resultPrefix = e.a(remotePrefix, targetRelativePath);
    log.trace("Calculated remote path: '{}'", resultPrefix);
    return resultPrefix;
  }

  public boolean containsResource(@NotNull RebelFile resource) {
    // Equality means the resource's root must have the same file and the same pattern; resType and
    // remotePrefix play no part.
    return equals(resource.getRootDir());
  }

  public boolean matchesPattern(String relativePath) {
    // A null path never matches, so the pattern is never asked about it.
    return relativePath != null && pattern.match(relativePath);
  }

  @Override
  public String toString() {
    return "#Dir{"
      + "path=" + dirFile.getAbsolutePath()
      + ", pathInsideProject='" + pathInsideProject + '\''
      + ", resType=" + resType
      + ", remotePrefix='" + remotePrefix + '\''
      + ", pattern=" + pattern +
        '}';
  }
}
