/*
 * Supplies the Android-resource specifics for the scan, reload and commit cycle in
 * ResourceManager: where the merged and per-reload archives live, which report field holds the
 * version id, and how resources are walked. register checksums the Android resources once into a
 * fresh checker and stores count and time in the shared AgentLoadStats. recordResult combines each
 * later reload's count and time into those same fields through ClassNameMapper.sum. scan reuses
 * the same resource walk but feeds a ZipSource over the reload archive and returns how many
 * entries it processed.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.Report;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public final class AndroidResourceManager extends ResourceManager {

  /**
   * Shared with ClassPathResourceManager; this class writes only classCount and totalTime.
   */
  private final AgentLoadStats stats;

  public AndroidResourceManager(AppRuntime runtime, ResourceChecksumState resourceStore, AgentLoadStats stats) {
    super(runtime, resourceStore);
    this.stats = stats;
  }

  @Override
  public final String getResourceType() {
    return "Android";
  }

  @Override
  public final String getVersionId(Report report) {
    return report.androidResourceVersionId;
  }

  @Override
  protected final boolean isAndroid() {
    return true;
  }

  @Override
  protected final Path getArchivePath() {
    return runtime.reloadWorkDirectory.getAndroidArchive();
  }

  @Override
  protected final Path getReloadArchivePath(ServiceWorkDir reloadWorkDir) {
    return reloadWorkDir.getResAndroidZip();
  }

  @Override
  protected final ChecksumTracker createRegistry() {
    return resourceStore.createChecker();
  }

  @Override
  protected final void register(ChecksumTracker checker) throws IOException {
    Stopwatch sw = Stopwatch.createStarted();
    // The cast requires createRegistry, via resourceStore.createChecker, to yield a
    // ResourceChecksums; any other tracker type throws ClassCastException here and in scan.
    ResourceChecksums androidChecker = (ResourceChecksums) checker;
    ChecksumVisitor visitor = new ChecksumVisitor(androidChecker);
    // The ZipSource gets no archive during registration, and the ChecksumVisitor records each
    // resource into the checker.
    ClassNameMapper.visitAndroidResources(runtime.resourceSet, new ZipSource(null, androidChecker), visitor);
    // Plain assignment rather than a sum, so the first scan after a reset replaces the totals
    // instead of adding to them.
    stats.classCount = visitor.count;
    stats.totalTime = sw.stop().elapsed(TimeUnit.MILLISECONDS);
    logger.debug("Registered {} {} resources in {} ms.", stats.classCount, getResourceType(), stats.totalTime);
  }

  @Override
  protected final void recordResult(ResourceScanResult result) {
    stats.classCount = ClassNameMapper.sum(new Integer[]{stats.classCount, result.count});
    stats.totalTime = ClassNameMapper.sum(new Long[]{stats.totalTime, result.elapsedMillis});
    logger.debug("Processed {} {} resources in {} ms.", result.count, getResourceType(), stats.totalTime);
  }

  @Override
  protected final int scan(ReloadArchive archive, ChecksumTracker checker) throws IOException {
    ResourceChecksums androidChecker = (ResourceChecksums) checker;
    ZipSource source = new ZipSource(archive, androidChecker);
    // The visitor here wraps the source rather than the checker, so processedCount counts entries
    // for this reload only; a zero makes processReload discard the archive.
    ClassNameMapper.visitAndroidResources(runtime.resourceSet, source, new ZipSourceVisitor(source));
    return source.processedCount;
  }
}
