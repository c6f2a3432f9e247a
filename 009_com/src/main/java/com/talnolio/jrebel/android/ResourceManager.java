/*
 * Drives a two-stage resource reload cycle shared by the Android and class-path subclasses, which
 * supply paths, registries and the actual walks. The first scanResources call only registers
 * checksums into the store; later calls create a reload directory and let processReload scan into
 * a new pending registry. If anything changed, processReload writes a metadata entry and makes the
 * archive the latest bundle of currentSection. commit then moves the pending registry into the
 * store and merges or moves the latest archive into the merged one. reset clears all of this, and
 * each public operation synchronizes on the manager.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.Report;
import com.talnolio.jrebel.android.runtime.json.bundle.ResourceInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public abstract class ResourceManager {

  protected final Logger logger = LoggerFactory.getLogger(this.getClass());
  protected final AppRuntime runtime;
  protected final ResourceChecksumState resourceStore;

  /**
   * False until the first scanResources after construction or reset; that call registers checksums
   * instead of scanning a reload archive.
   */
  private boolean scanned;
  /**
   * Holds the merged bundle in all and the uncommitted bundle in latest; stays null until a reload
   * finds changes.
   */
  private ResourceSection currentSection;
  /**
   * Checksums from reload scans that are not yet in resourceStore; commit restores them into the
   * store and clears this.
   */
  private ChecksumTracker pendingRegistry;

  public ResourceManager(AppRuntime runtime, ResourceChecksumState resourceStore) {
    this.runtime = runtime;
    this.resourceStore = resourceStore;
  }

  public abstract String getResourceType();

  public abstract String getVersionId(Report report);

  protected abstract boolean isAndroid();

  protected abstract Path getArchivePath();

  protected abstract Path getReloadArchivePath(ServiceWorkDir reloadWorkDir);

  protected abstract ChecksumTracker createRegistry();

  protected abstract void register(ChecksumTracker checker) throws IOException;

  protected abstract int scan(ReloadArchive archive, ChecksumTracker checker) throws IOException;

  protected abstract void recordResult(ResourceScanResult scanResult);

  public final synchronized void reset() {
    logger.debug("Resetting {} resources state.", getResourceType());
    resourceStore.clear();
    scanned = false;
    currentSection = null;
    pendingRegistry = null;
    try {
      // With currentSection also null, the next commit moves the new archive into place rather
      // than merging into this file.
      Files.deleteIfExists(getArchivePath());
    } catch (IOException e) {
      throw new IllegalStateException("Could not reset state.", e);
    }
  }

  public final synchronized ResourceSection getCurrentSection() {
    return currentSection;
  }

  public final synchronized ResourceSection scanResources() throws IOException {
    if (!scanned) {
      logger.debug("Scanning {} resources for first time after APK was built.", getResourceType());
      scanned = true;

      // This empty section is returned but never stored in currentSection, so the first scan
      // yields no bundles.
      ResourceSection section = new ResourceSection(null, null);

      ChecksumTracker registry;
      ResourceSet resources;
      registry = createRegistry();
      resources = runtime.resourceSet;
      register(registry);
      // Loads the freshly registered checksums into the store before any reload runs.
      resourceStore.restore(registry);
      return section;
    }
    ServiceWorkDir reloadWorkDir = runtime.reloadDirectoryFactory.createReloadDirectory();
    ResourceScanResult result = processReload(reloadWorkDir);
    // A reload that processed nothing leaves no directory behind; recordResult still runs, so the
    // zero-count pass is logged.
    if (result.count == 0) {
      // If nothing was processed, then clear the work directory.
      reloadWorkDir.delete();
    }
    recordResult(result);
    // With a zero count, this is whatever the previous reload or commit left, possibly null.
    return currentSection;
  }

  @SneakyThrows
  public final synchronized ResourceScanResult processReload(ServiceWorkDir reloadWorkDir) {
    ResourceScanResult result = new ResourceScanResult();

    Stopwatch sw = Stopwatch.createStarted();

    // The old pending registry is put back if this reload finds nothing; otherwise the new
    // registry takes its place.
    ChecksumTracker previousRegistry = pendingRegistry;
    pendingRegistry = createRegistry();

    ResourceBundle bundle;
    Path archivePath;

    try (ReloadArchive archive = ClassNameMapper.openArchive(archivePath = getReloadArchivePath(reloadWorkDir))) {
      ResourceSet resources = runtime.resourceSet;
      result.count = scan(archive, (pendingRegistry)); // using new registry

      if (result.count > 0) {
        ResourceInfo meta = new ResourceInfo();
        meta.versionId = VersionIdGenerator.nextId();
        meta.creationTime = System.currentTimeMillis();
        meta.android = isAndroid();
        // Marks the bundle as covering all resources only when no merged bundle exists yet, such
        // as on the first reload after a reset.
        meta.allResources = (currentSection == null || currentSection.all == null);
        // Added inside the try block, so the metadata entry is written before the archive closes.
        archive.addEntry(meta.getFilename(), meta.getBytes());

        bundle = new ResourceBundle(archivePath, meta);
        // The merged bundle carries over unchanged and only latest is replaced, so an earlier
        // uncommitted latest is superseded.
        ResourceBundle all = (currentSection == null) ? null : currentSection.all;
        currentSection = new ResourceSection(all, bundle);

        result.archive = bundle.archive;
      }
    }

    if (result.count == 0) {
      // New registry can be discarded if there were no resources.
      pendingRegistry = previousRegistry;

      // Reload archive can now be removed.
      Files.deleteIfExists(archivePath);
    }
    logger.debug("After processing {} resources: {}", getResourceType(), currentSection);

    result.elapsedMillis = sw.stop().elapsed(TimeUnit.MILLISECONDS);
    return result;
  }

  public final synchronized void commit() throws IOException {
    logger.debug("Before committing {} resources: {}", getResourceType(), currentSection);

    ResourceSection section = currentSection;
    // Nothing to commit before a reload has produced a bundle, or right after a commit, because
    // commit leaves latest null.
    if (section == null || section.latest == null) {
      logger.debug("No bundles to commit.");
      return;
    }

    // Reload checksums reach the store only at this point, so an uncommitted reload leaves the
    // stored state unchanged.
    resourceStore.restore(pendingRegistry);
    pendingRegistry = null;

    boolean hasAll = section.all != null;
    Path allPath = getArchivePath();
    ResourceInfo meta = section.latest.info;
    // The committed section points all at the merged archive path, reuses the latest metadata
    // object and has no latest bundle.
    ResourceSection committed = new ResourceSection(new ResourceBundle(allPath, meta), null);
    Path latestPath = section.latest.archive;
    // With a merged bundle present, the latest archive is merged through ArchiveMerger and then
    // deleted; otherwise the latest archive becomes the merged file.
    if (hasAll) {
      ArchiveMerger.merge(latestPath.toFile(), allPath.toFile());
      Files.delete(latestPath);
    } else {
      logger.debug("Moving {} to {}", latestPath, allPath);
      // The target is removed first because FileUtils.moveFile fails when the destination already
      // exists.
      Files.deleteIfExists(allPath);
      FileUtils.moveFile(latestPath.toFile(), allPath.toFile());
    }
    // The shared meta object, which committed.all also references, now records that the archive
    // covers all resources, and the entry in the zip is rewritten to match.
    meta.allResources = true;
    ZipUtil.replaceEntry(allPath.toFile(), meta.getFilename(), meta.getBytes());

    currentSection = committed;
    logger.debug("After committing {} resources: {}", getResourceType(), currentSection);
  }
}
