/*
 * Groups the six containers that make up one project, one field for each role, and owns them all:
 * close releases every one of them.
 */
package com.talnolio.jrebel.android;

import java.io.Closeable;

import org.apache.commons.io.IOUtils;

/**
 * A set of resource containers for a project.
 *
 * @see com.talnolio.jrebel.android.ResourceSetFactory
 */
public final class ResourceSet implements Closeable {

  public final ResourceContainer classPath;

  public final ResourceContainer libraries;

  public final ResourceContainer bootClassPath;

  public final ResourceContainer sourceFiles;

  public final ResourceContainer resourceDir;

  public final ResourceContainer androidManifests;

  public ResourceSet(ResourceContainer classPath, ResourceContainer libraries, ResourceContainer bootClassPath, ResourceContainer sourceFiles, ResourceContainer resourceDir, ResourceContainer androidManifests) {
    this.classPath = classPath;
    this.libraries = libraries;
    this.bootClassPath = bootClassPath;
    this.sourceFiles = sourceFiles;
    this.resourceDir = resourceDir;
    this.androidManifests = androidManifests;
  }

  @Override
  public final void close() {
    IOUtils.closeQuietly(classPath);
    IOUtils.closeQuietly(libraries);
    IOUtils.closeQuietly(bootClassPath);
    IOUtils.closeQuietly(sourceFiles);
    IOUtils.closeQuietly(resourceDir);
    IOUtils.closeQuietly(androidManifests);
  }
}
