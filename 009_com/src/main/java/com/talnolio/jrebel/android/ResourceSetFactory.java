/*
 * Builds a ResourceSet from a project layout. Class path entries are split into regular files,
 * which are opened as zip archives, and everything else, which is treated as directories. The
 * optional agent archive is added to the archive list. When a filter is given, classes filtered
 * out of the directory class path are exposed alongside the libraries. A success flag in a
 * try/finally closes every container built so far if any step throws, so a failed call leaks no
 * open zip files.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for ResourceSet.
 *
 */
public class ResourceSetFactory {

  private static Logger logger = LoggerFactory.getLogger(ResourceSetFactory.class);

  /**
   * Creates resource set.
   *
   * @param layout Information about project.
   * @param filter Class filter, or null for no filtering.
   * @param options Session options, such as current build variant.
   * @param agentArchive Additional archive for the class path, or null.
   * @return New resource set.
   */
  public static ResourceSet create(ProjectLayout layout, ClassNameFilter filter, ProjectOptions options, Path agentArchive) throws IOException {
    List<Path> classPathFiles = new ArrayList<Path>();
    List<Path> classPathDirs = new ArrayList<Path>();

    for (Path p : layout.getClassPath()) {
      // Anything that is not a regular file, including a path that does not exist, goes to the
      // directory list.
      if (Files.isRegularFile(p)) {
        classPathFiles.add(p);
      } else {
        classPathDirs.add(p);
      }
    }
    if (agentArchive != null) {
      // The agent archive is appended after all project archives, so it comes last in the library
      // list.
      classPathFiles.add(agentArchive);
    }

    boolean success = false;

    ResourceContainer classPath = null;
    ResourceContainer libraries = null;
    ResourceContainer bootClassPath = null;
    ResourceContainer sourceFileFilter = null;
    PathArrayResources resourceDir = null;
    PathArrayResources androidManifests = null;

    try {
      classPath = new RetryClassPath(ClassNameMapper.toClassPath(classPathDirs));
      libraries = ClassNameMapper.toJarClassPath(openZipFiles(classPathFiles));
      if (filter != null) {
        // The composite wraps the still-unfiltered classPath, so this line must come before
        // classPath is reassigned below.
        libraries = new CompositeClassPath(new ResourceContainer[]{libraries, new ClassFilterResources(classPath, filter)});
        classPath = ClassNameMapper.applyFilter(classPath, filter);
      }

      bootClassPath = ClassNameMapper.toJarClassPath(openZipFiles(new ArrayList<Path>(layout.getBootClassPath())));
      sourceFileFilter = ClassNameMapper.applyFilter(ClassNameMapper.sourceDirs(layout.getSourcePath()), ClassNameMapper.suffixFilter(".java"));

      // The array is sized from the manifest collection, which is read twice here.
      androidManifests = new PathArrayResources(layout.getAndroidManifest().toArray(new Path[layout.getAndroidManifest().size()]));
      Path p = ClassNameMapper.pickResourcePackage(layout.getResourcePackages(), options.getVariant(), options.locale);
      logger.debug("Picked resource package: {}", p);
      // The resource container holds only the single package path picked above.
      resourceDir = new PathArrayResources(new Path[]{p});

      ResourceSet set = new ResourceSet(classPath, libraries, bootClassPath, sourceFileFilter, resourceDir, androidManifests);
      success = true;

      return set;

    } finally {
      // Without success set, at least one step threw; containers not yet built are still null,
      // which closeQuietly ignores.
      if (!success) {
        IOUtils.closeQuietly(classPath);
        IOUtils.closeQuietly(libraries);
        IOUtils.closeQuietly(bootClassPath);
        IOUtils.closeQuietly(sourceFileFilter);
        IOUtils.closeQuietly(resourceDir);
        IOUtils.closeQuietly(androidManifests);
      }
    }
  }

  /**
   * Opens the archives in list order. If opening one of them throws, the ones already opened are
   * closed before the exception propagates. An empty input gives an empty list.
   */
  private static List<ZipFile> openZipFiles(List<Path> paths) throws IOException {
    List<ZipFile> zips = new ArrayList<ZipFile>();
    boolean ok = false;

    try {
      for (Path p : paths) {
        zips.add(new ZipFile(p.toFile()));
      }
      ok = true;
      return zips;
    } finally {
      if (!ok) {
        for (ZipFile zip : zips) {
          IOUtils.closeQuietly(zip);
        }
      }
    }
  }


}
