/*
 * Pairs a content Source with a RemotePathKey (resource type plus remote path) and an optional
 * root Dir. Files found on disk carry their Dir and take their type from it. Entries built from a
 * bare ResType have a null root; Synchronizer builds its deletion entries this way, and also gives
 * them a null source.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.configuration.Dir;

import org.jetbrains.annotations.Nullable;

public class RebelFile {
  protected final Source source;
  private final RemotePathKey remotePath;
  private final Dir rootDir;

  public RebelFile(Source source, String remotePath, Dir rootDir) {
    // The type is read from the Dir, so the two always agree for files created this way.
    this(source, remotePath, rootDir, rootDir.getResType());
  }

  public RebelFile(Source source, String remotePath, ResType resType) {
    this(source, remotePath, null, resType);
  }

  private RebelFile(Source source, String remotePath, Dir rootDir, ResType resType) {
    this.source = source;
    this.remotePath = new RemotePathKey(resType, remotePath);
    this.rootDir = rootDir;
  }

  public RemotePathKey getRemotePathKey() {
    return remotePath;
  }

  public Source getSource() {
    return source;
  }

  public String getRemotePath() {
    return remotePath.remotePath;
  }

  public ResType getResType() {
    return remotePath.resType;
  }


  @Nullable
  public Dir getRootDir() {
    return rootDir;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RebelFile rebelFile = (RebelFile) o;
    if (!remotePath.equals(rebelFile.remotePath)) return false;
    // The source is not compared. hashCode uses only the key, which stays consistent because equal
    // objects always have equal keys.
    return rootDir != null ? rootDir.equals(rebelFile.rootDir) : rebelFile.rootDir == null;
  }

  @Override
  public int hashCode() {
    return remotePath.hashCode();
  }

  @Override
  public String toString() {
    return String.format("RebelFile{resType=%s, remotePath=%s, source=%s }", remotePath.resType, remotePath.remotePath, source);
  }

}
