/*
 * Supplies the class-path specifics for ResourceManager's scan, reload and commit cycle, walking
 * runtime.resourceSet.sourceFiles instead of the Android resources. register checksums every
 * source-file resource into a tracker from resourceStore.snapshot and stores count and time in the
 * dexCount and uploadTime fields of the shared AgentLoadStats. recordResult folds later reload
 * results into those two fields. scan sends the same walk through a ZipSource over the reload
 * archive and returns its processed count.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.Report;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public final class ClassPathResourceManager extends ResourceManager {

  private final AgentLoadStats stats;

  public ClassPathResourceManager(AppRuntime runtime, ResourceChecksumState resourceStore, AgentLoadStats stats) {
    super(runtime, resourceStore);
    this.stats = stats;
  }

  @Override
  public final String getResourceType() {
    return "class path";
  }

  @Override
  public final String getVersionId(Report report) {
    return report.classPathResourceVersionId;
  }

  @Override
  protected final boolean isAndroid() {
    return false;
  }

  @Override
  protected final Path getArchivePath() {
    return runtime.reloadWorkDirectory.getClassPathArchive();
  }

  @Override
  protected final Path getReloadArchivePath(ServiceWorkDir reloadWorkDir) {
    return reloadWorkDir.getResClasspathZip();
  }

  @Override
  protected final ChecksumTracker createRegistry() {
    // Uses snapshot where the Android manager uses createChecker; no cast follows here or in scan,
    // so any ChecksumTracker works.
    return resourceStore.snapshot();
  }

  @Override
  protected final void register(ChecksumTracker checker) throws IOException {
    Stopwatch sw = Stopwatch.createStarted();
    ChecksumVisitor visitor = new ChecksumVisitor(checker);
    runtime.resourceSet.sourceFiles.forEachResource(visitor);
    // These fields differ from the classCount and totalTime written by the Android manager, so
    // both managers can share one AgentLoadStats without overwriting each other.
    stats.dexCount = visitor.count;
    stats.uploadTime = sw.stop().elapsed(TimeUnit.MILLISECONDS);
    logger.debug("Registered {} {} resources in {} ms.", stats.dexCount, getResourceType(), stats.uploadTime);
  }

  @Override
  protected final void recordResult(ResourceScanResult result) {
    // Adds this reload's count and elapsed time to the totals from register; for example, 40
    // registered plus 3 reloaded gives 43.
    stats.dexCount = ClassNameMapper.sum(new Integer[]{stats.dexCount, result.count});
    stats.uploadTime = ClassNameMapper.sum(new Long[]{stats.uploadTime, result.elapsedMillis});
    logger.debug("Processed {} {} resources in {} ms.", result.count, getResourceType(), stats.uploadTime);
  }

  @Override
  protected final int scan(ReloadArchive archive, ChecksumTracker checker) throws IOException {
    ZipSource source = new ZipSource(archive, checker);
    ResourceSet resourceSet = runtime.resourceSet;
    resourceSet.sourceFiles.forEachResource(new ZipSourceVisitor(source));
    return source.processedCount;
  }
}
