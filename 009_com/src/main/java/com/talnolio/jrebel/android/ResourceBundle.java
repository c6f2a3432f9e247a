/*
 * Pairs an archive path with its ResourceInfo metadata; ResourceManager builds these per reload
 * and per commit, and toString feeds its debug logs.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.bundle.ResourceInfo;

import java.nio.file.Path;

/**
 * Resource bundle represents an archive and its metadata object.
 */
public final class ResourceBundle {

  public final Path archive;
  public final ResourceInfo info;

  public ResourceBundle(Path archive, ResourceInfo info) {
    this.archive = archive;
    this.info = info;
  }

  @Override
  public final String toString() {
      return "ResourceBundle{archive=" + archive + ", info=" + info + '}';
  }

}
