/*
 * Runs the service side of live reloading. A loop waits for a trigger, optionally runs a Gradle
 * compile, then performs one reload and reports progress to the IDE. Each reload first checks that
 * the project layout and libraries are unchanged and processes the manifests. It then processes
 * classes under the state's reload lock, processes Android and class-path resources, builds and
 * sends a bundle, and only after the send commits the checksum snapshot and resource managers.
 * Exceptions of the types reloadOnce rethrows end the loop; other failures are logged and the loop
 * keeps waiting.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.ReloadResult;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.zt.jrebel.android.ide.spi.ApplyChangesProgressState;
import com.zt.jrebel.android.ide.spi.IdeEndpoint;
import com.zt.jrebel.android.ide.spi.json.Timing;
import com.zt.jrebel.android.ide.spi.json.Timings;
import com.zt.jrebel.android.service.FileConflictException;
import com.zt.jrebel.android.service.MissingWorkDirException;
import com.zt.jrebel.android.service.dex.ClassDumpException;
import com.zt.jrebel.android.service.operation.reload.ApplicationRestartException;
import com.zt.jrebel.android.service.operation.reload.LayoutChangedException;
import com.zt.jrebel.android.service.operation.reload.LibraryChangedException;
import com.zt.jrebel.android.service.operation.reload.ServiceRestartException;
import com.zt.jrebel.android.service.transform.app.klass.IncompatibleClassChangeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceReloader extends AbstractReloadTask {

    private static final Logger logger = LoggerFactory.getLogger(ServiceReloader.class);

    private final CachedMetadata cachedMetadata;
    private final TriggerFile triggerFile;
    private final LayoutConfig layoutConfig;
    private final ManifestWatcher manifestWatcher;
    private final ResourceManager classPathResources;
    private final ResourceManager androidResources;
    private final LibrariesChecksum libraryChecksums;
    /**
     * May be null. Otherwise cancelInstrumenting runs before each reload, and prepareRestart runs
     * after each reload that returns a report.
     */
    private final RestartCoordinator restartCoordinator;
    /**
     * When set, a trigger that produces no changes becomes an error instead of being dropped
     * quietly.
     */
    private final boolean strict;
    /**
     * When set, each trigger first runs gradleBuilder.compile and IDE progress is reported;
     * without it notifyProgress does nothing.
     */
    private final boolean gradleBuild;
    private final GradleTaskRunner gradleBuilder;
    private final String projectName;

    /**
     * Receives install events: start(null) at startup, and a typed event when class processing
     * forces a restart.
     */
    private final InstallTracker eventSink;

    /**
     * May be null, in which case every IDE notification is skipped.
     */
    private final IdeEndpoint ide;

    /**
     * Optional path of the build's timings file; null skips the Gradle timing breakdown.
     */
    private final Path timingsPath;

    public ServiceReloader(AppRuntime appRuntime,
                           CachedMetadata cachedMetadata,
                           TriggerFile triggerFile,
                           Listener listener,
                           LayoutConfig layoutConfig,
                           LibrariesChecksum libraryChecksums,
                           ManifestWatcher manifestWatcher,
                           AndroidResourceManager androidResources,
                           ClassPathResourceManager classPathResources,
                           RestartCoordinator restartCoordinator,
                           boolean strict,
                           GradleTaskRunner gradleBuilder,
                           boolean gradleBuild,
                           String projectName,
                           InstallTracker eventSink,
                           IdeEndpoint ide,
                           Path timingsPath) {
        super(appRuntime, listener);
        this.cachedMetadata = cachedMetadata;
        this.triggerFile = triggerFile;
        this.layoutConfig = layoutConfig;
        this.libraryChecksums = libraryChecksums;
        this.manifestWatcher = manifestWatcher;
        this.androidResources = androidResources;
        this.classPathResources = classPathResources;
        this.restartCoordinator = restartCoordinator;
        this.strict = strict;
        this.gradleBuild = gradleBuild;
        this.gradleBuilder = gradleBuilder;
        this.projectName = projectName;
        this.eventSink = eventSink;
        this.ide = ide;
        this.timingsPath = timingsPath;
    }

    /**
     * The loop never returns normally and ends only through an exception, which SneakyThrows lets
     * escape without a throws clause.
     */
    @Override
    @SneakyThrows
    public final void run(CancellationToken token) {
        logger.info("Application started and ready for use.\n");
        tools.onStart();
        eventSink.start(null);
        // workspace is cleared whenever the loop fails, so a later call to run starts from a
        // freshly built workspace.
        if (workspace == null) {
            initWorkspace();
        }
        notifyProgress(ApplyChangesProgressState.FINISHED);
        try {
            while (true) {
                // Blocks until the trigger file fires or the token cancels the wait.
                triggerFile.waitForTrigger(token);
                if (triggerFile.restart) {
                    logger.info("JRebel will now restart the app.");
                    throw new ApplicationRestartException();
                }
                tools.onReset();
                // triggeredAt is the base that doReload uses for reactedMillis and serviceMillis.
                long triggeredAt = System.currentTimeMillis();
                if (gradleBuild) {
                    logger.debug("Kicking off a gradle build...");
                    notifyProgress(ApplyChangesProgressState.STARTED);
                    BuildResult result = gradleBuilder.compile();
                    if (!result.isSuccess()) {
                        if (ide != null) {
                            try {
                                ide.notifyGradleFailure(projectName, result.getOutput());
                            } catch (Exception e) {
                                logger.error("Could not notify IDE about Gradle build failure.");
                                logger.debug("Could not notify IDE about Gradle build failure.", e);
                            }
                        }
                        logger.warn("Gradle build failed.");
                        logger.debug("Gradle build exception: ", result.getException());
                        // A failed build skips this trigger without touching classes, sends no
                        // FINISHED progress and goes back to waiting.
                        continue;
                    }
                    notifyProgress(ApplyChangesProgressState.JRA_RELOADING);
                    logger.debug("Gradle build finished.");
                }
                if (restartCoordinator != null) {
                    // Pending instrumentation is cancelled before classes are processed again.
                    restartCoordinator.cancelInstrumenting();
                }
                ReloadReport report = reloadOnce(triggeredAt);
                // A null report means nothing was applied, because the reload was empty or failed,
                // so no restart is prepared.
                if (report != null && restartCoordinator != null) {
                    restartCoordinator.prepareRestart();
                }
                notifyProgress(ApplyChangesProgressState.FINISHED);
            }
        } catch (Exception e) {
            // An app restart is expected here, so only other failures are shown to the IDE as
            // errors.
            if (!(e instanceof ApplicationRestartException)) {
                notifyProgress(ApplyChangesProgressState.ERROR);
            }
            workspace = null;
            throw e;
        }
    }

    /**
     * Progress goes to the IDE only for Gradle-driven reloads. A failed notification is logged at
     * debug level and never stops the reload.
     */
    private void notifyProgress(ApplyChangesProgressState progress) {
        if (ide != null && gradleBuild) {
            try {
                ide.notifyGradleReloadProgress(projectName, progress);
            } catch (Exception e) {
                logger.debug("Could not send IDE the reloading progress.", e);
            }
        }
    }

    /**
     * Wraps reloadGuarded so that most failures are reported and turned into a null result, which
     * lets run keep waiting. The exception types listed in the catch are rethrown and end run.
     */
    private ReloadReport reloadOnce(long triggeredAt) throws ApplicationRestartException, CancellationException, InterruptedException, IOException, ServiceRestartException {
        try {
            ReloadReport report = reloadGuarded(triggeredAt);
            if (report == null) {
                return null;
            }
            // The workspace is rebuilt after each applied reload, ready for the next one.
            initWorkspace();
            tools.onStep(report);
            return report;
        } catch (ApplicationRestartException | CancellationException | InterruptedException | IOException | ServiceRestartException e) {
            throw e;
        } catch (Exception e) {
            ReloadDirectoryFactory generator = session.reloadDirectoryFactory;
            // If the reload directory is gone, the failure becomes a MissingWorkDirException with
            // the original attached as suppressed, instead of being logged.
            if (!Files.isDirectory(generator.directory)) {
                MissingWorkDirException wrapMe = new MissingWorkDirException();
                wrapMe.addSuppressed(e);
                throw wrapMe;
            }
            if (e instanceof ClassDumpException) {
                logger.error("Reload failed while dexing: {}", e.getMessage());
            } else if (e instanceof FileConflictException) {
                logger.debug("Reload failed due to file system changes", e);
                logger.error("Reload failed due to file system changes during the reload operation. Please try 'Apply Changes' again.");
                initWorkspace();
                return null;
            } else {
                logger.error("Reload failed", e);
            }
            // Any other failure, including the strict-mode IllegalStateException from doReload, is
            // passed to the tools, and the workspace is rebuilt.
            tools.onFailure(e);
            initWorkspace();
            return null;
        }
    }

    /**
     * Resets the metadata caches when doReload throws anything, checked or not, then rethrows it
     * unchanged. Catching Throwable still fits the narrower throws clause because Java rethrows
     * precisely. A successful or empty reload leaves the caches alone.
     */
    private ReloadReport reloadGuarded(long triggeredAt) throws ApplicationRestartException, CancellationException, InterruptedException, IOException, ServiceRestartException {
        try {
            return doReload(triggeredAt);
        } catch (Throwable t) {
            // reset caches only on exceptions (including e.g. interruptions)
            cachedMetadata.state.resetCaches();
            throw t;
        }
    }

    /**
     * Performs one reload and returns its report, or null when nothing changed. The steps run in a
     * fixed order: compatibility checks, class processing, resource processing, bundle build,
     * send, commit and timing analysis.
     */
    private ReloadReport doReload(long triggeredAt) throws ApplicationRestartException, CancellationException, InterruptedException, IOException, ServiceRestartException {
        Worker precheckWorker = session.timeline.addWorker("Service Reloader");
        Task precheckTask = precheckWorker.addTask("Check Layout");
        ProjectLayout layout = layoutConfig.layout.refresh();
        // A null refreshed layout skips the check. Otherwise any difference from the checksum
        // recorded in layoutConfig throws LayoutChangedException before anything is processed.
        if (layout != null && ProjectChecksum.checksum(layout) != layoutConfig.layoutChecksum) {
            LayoutConfig.logger.debug("Layout checksum has changed.");
            ProjectLayoutLogger.logLayout(layout);
            throw new LayoutChangedException("Project layout has changed.");
        }
        precheckTask.finish();
        Task libraryTask = precheckWorker.addTask("Check Libraries");
        // The current libraries are fingerprinted with the same container and filter as the stored
        // baseline, so the two aggregate checksums are comparable.
        LibrariesChecksum.ChecksumSnapshot currentLibraries = LibrariesChecksum.computeChecksums(libraryChecksums.source, libraryChecksums.filter);
        LibrariesChecksum.ChecksumSnapshot knownLibraries = libraryChecksums.checksums;
        if (knownLibraries.checksum != currentLibraries.checksum) {
            LibrariesChecksum.logger.debug("Libraries checksum has changed.");
            for (Map.Entry<String, String> entry : knownLibraries.fileChecksums.entrySet()) {
                String key = entry.getKey();
                String oldChecksum = entry.getValue();
                String newChecksum = currentLibraries.fileChecksums.get(key);
                // A file missing from the current snapshot gives a null new checksum and is logged
                // as changed. Files that appear only in the current snapshot are not listed.
                if (!oldChecksum.equals(newChecksum)) {
                    LibrariesChecksum.logger.info("Checksum changed from {} to {} for {}", oldChecksum, newChecksum, key);
                }
            }
            throw new LibraryChangedException("Project libraries have changed.");
        }
        libraryTask.finish();
        // The manifest store is snapshotted before PeClosure2 visits each manifest. If the visit
        // flags a change, the store is set back to that snapshot.
        AdlerChecksumTracker manifestSnapshot = manifestWatcher.resourceStore.snapshot();
        MutableBoolean manifestChanged = new MutableBoolean();
        manifestWatcher.runtime.resourceSet.androidManifests.forEachResource(new PeClosure2(manifestWatcher, manifestSnapshot, manifestChanged));
        if (manifestChanged.booleanValue()) {
            manifestWatcher.resourceStore.restore(manifestSnapshot);
        }

        ReloadReport report = new ReloadReport();
        report.worker = precheckWorker;
        // This snapshot is handed to class processing. It is restored into the source only on an
        // empty reload or after a successful send; when an exception is thrown, the source keeps
        // its earlier state.
        AdlerChecksumTracker snapshot = cachedMetadata.source.snapshot();
        LockedState state = cachedMetadata.state;
        // Once a reload has succeeded, the phase stays RELOADED and does not move back to
        // RELOADING.
        if (state.phase != ReloadPhase.RELOADED) {
            cachedMetadata.state.setPhase(ReloadPhase.RELOADING);
        }
        report.startedAt = triggeredAt;
        // eventAt comes from the trigger file, with triggeredAt passed in. It stamps the install
        // events below and is the start point of reactedMillis.
        long eventAt = triggerFile.getTriggerTime(triggeredAt);
        SingleOutput bundle = session.outputFactory.createSingleOutput(workspace);
        ResourceScanResult androidResult;
        ResourceScanResult classPathResult;
        // The bundle is closed when this block ends, before the empty check and buildBundle use
        // it.
        try (SingleOutput openBundle = bundle) {
            Stopwatch watch = Stopwatch.createStarted();
            // The stopwatch also covers the wait for the reload lock, so classesMillis includes
            // lock contention.
            try {
                state.reloadLock.acquire();
                Task classTask = precheckWorker.addTask("Process Classes");
                try {
                    ReloadProcessor.processForReload(
                            cachedMetadata.state,
                            session.resourceSet,
                            bundle,
                            snapshot,
                            report,
                            session.dumper);
                } catch (IncompatibleClassChangeException e) {
                    // Any failure while processing classes, not only a class hierarchy change,
                    // becomes an app restart with a matching install event, so run sends no ERROR
                    // progress.
                    tools.onWarning("Incompatible class change");
                    logger.info("Class hierarchy change detected: {}", e.getMessage());
                    logger.info("JRebel will now restart the app to apply the code changes.");
                    eventSink.start(new InstallTracker.InstallEvent(InstallTracker.StartReason.ClassHierarchyChanged, eventAt));
                    throw new ApplicationRestartException();
                } catch (Exception e) {
                    logger.error("Reload failed while processing classes", e);
                    logger.info("JRebel will now restart the app to apply the code changes.");
                    eventSink.start(new InstallTracker.InstallEvent(InstallTracker.StartReason.ClassProcessingError, eventAt));
                    throw new ApplicationRestartException();
                } finally {
                    classTask.finish();
                    // The task is finished and the lock released on every path, including the
                    // restart throws above.
                    state.reloadLock.release();
                }
            } finally {
                watch.stop();
            }
            report.classesMillis = watch.elapsed(TimeUnit.MILLISECONDS);

            Task androidTask = precheckWorker.addTask(androidResources.getResourceType() + " Resources");
            // Android resources are processed before class-path resources, and each is timed as
            // its own task.
            androidResult = androidResources.processReload(workspace);
            androidTask.finish();

            Task classPathTask = precheckWorker.addTask(classPathResources.getResourceType() + " Resources");
            classPathResult = classPathResources.processReload(workspace);
            classPathTask.finish();

            report.changedAndroidResources = androidResult.count;
            report.changedClassPathResources = classPathResult.count;
            report.androidResourcesMillis = androidResult.elapsedMillis;
            report.classPathResourcesMillis = classPathResult.elapsedMillis;
        }

        // hasChanges ignores resources, so both resource counts are checked here too. A reload
        // counts as empty only when classes, dex and both resource kinds are all zero.
        if (!report.hasChanges() && report.changedAndroidResources == 0 && report.changedClassPathResources == 0) {
            // ignore empty reload requests
            if (strict) {
                // In strict mode an empty reload becomes an IllegalStateException, which
                // reloadOnce reports as a failed reload.
                throw new IllegalStateException("No changes were detected after a reload was triggered.");
            }
            // return early without building/sending
            bundle.deleteOutputs();
            // Outputs are deleted and the snapshot is restored. The null result tells reloadOnce
            // and run that nothing was applied.
            cachedMetadata.source.restore(snapshot);
            return null;
        }

        // The class jar is included only when classes or dex changed; both resource archives are
        // passed regardless of their counts.
        Path exportedBundle = buildBundle(new BuildPaths(
                report.hasChanges() ? bundle.getPrimaryOutput(null).jarOutput.getPath()
                                    : null,
                classPathResult.archive,
                androidResult.archive
        ), cachedMetadata.state, report);
        // transferSize is the size of the bundle file in bytes.
        report.transferSize = Files.size(exportedBundle);
        long sendStart = System.currentTimeMillis();

        // send the bundle
        Task sendTask = precheckWorker.addTask("Send");
        ReloadResult result = sendReload(exportedBundle);
        sendTask.finish();
        // The agent's returned timeline is merged under the Send task.
        session.timeline.merge(result.timeline, sendTask);
        Task commitTask = precheckWorker.addTask("Commit");
        // Committing only after sendReload returns means a failed send leaves the tracker and
        // resource managers uncommitted, and reloadGuarded then resets the caches.
        cachedMetadata.source.restore(snapshot);
        androidResources.commit();
        classPathResources.commit();
        commitTask.finish();

        cleanup();
        cachedMetadata.state.setPhase(ReloadPhase.RELOADED);
        // reloadedFrom is null when there is no trigger or the trigger carries no source.
        report.reloadedFrom = triggerFile.trigger != null && triggerFile.trigger.reloadedFrom != null ? triggerFile.trigger.reloadedFrom : null;

        Timings timings = null;
        if (timingsPath != null) {
            timings = TimelineUtils.readTimings(timingsPath);
        }
        // Without a trigger, gradleTriggeredAt is -1, and only positive values are used below.
        long gradleTriggeredAt = (triggerFile.trigger == null) ? -1 : triggerFile.trigger.eventAt;
        long doneAt = System.currentTimeMillis();

        // Analyze timings to compute more fine-grained report
        List<Timing> timingList = timings == null ? null : timings.getTimings();
        Long gradleMillis = null;
        // startedAt takes the Gradle trigger time if it is positive, else the earliest timing
        // start if there is one, else triggeredAt; each later assignment overrides the earlier
        // one.
        if (timingList != null) {
            TimelineUtils.addTimingTasks(timingList, report.worker);
            gradleMillis = TimelineUtils.totalDuration(timingList);
            Long reactedAt = TimelineUtils.earliestStart(timingList);
            if (reactedAt != null) {
                report.startedAt = reactedAt;
            }
        }
        if (gradleTriggeredAt > 0) {
            report.startedAt = gradleTriggeredAt;
        }

        // Example: eventAt 1000 and triggeredAt 1200 give reactedMillis 200.
        report.reactedMillis = triggeredAt - eventAt;
        // Example: triggeredAt 1200, sendStart 4200 and gradleMillis 2500 give serviceMillis 500.
        // The Gradle time is subtracted only when this loop ran the build itself.
        report.serviceMillis = sendStart - triggeredAt;
        if (gradleBuild && gradleMillis != null) {
            report.serviceMillis -= gradleMillis;
        }
        report.gradleMillis = gradleMillis;
        report.timings = timingList;
        report.agentMillis = result.duration;
        // Example: sendStart 4200, doneAt 5000 and agentMillis 300 give transferMillis 500.
        report.transferMillis = doneAt - sendStart - report.agentMillis;
        // Total end-to-end duration measured from trigger time to done in agent
        if (gradleTriggeredAt > 0) {
            // from gradle start to done in agent
            report.totalMillis = doneAt - gradleTriggeredAt;
        } else {
            // With the numbers above, 200 + 500 + 500 + 300 + 2500 = 4000, which equals doneAt -
            // eventAt. Whenever gradleBuild is set, this sum reduces to that difference.
            report.totalMillis = report.reactedMillis + report.serviceMillis + report.transferMillis + report.agentMillis;
            if (gradleMillis != null) {
                report.totalMillis += gradleMillis;
            }
        }
        logger.info("{}", result.getMessage() + "\n");

        logger.debug("Reacted: {}, gradle: {}, processed by service: {}, transferred: {}, processed by agent: {}, total: {}.",
                ClassNameMapper.format(report.reactedMillis), ClassNameMapper.format(report.gradleMillis), ClassNameMapper.format(report.serviceMillis), ClassNameMapper.format(report.transferMillis), ClassNameMapper.format(report.agentMillis), ClassNameMapper.format(report.totalMillis));

        // otherMillis is the part of the service time not covered by any measured stage; a stage
        // left null counts as zero.
        report.otherMillis = report.serviceMillis - ClassNameMapper.orZero(report.classesMillis) - ClassNameMapper.orZero(report.androidResourcesMillis) - ClassNameMapper.orZero(report.classPathResourcesMillis) - ClassNameMapper.orZero(report.dexMillis) - ClassNameMapper.orZero(report.resourcePackageMillis) - ClassNameMapper.orZero(report.packageMillis);

        logger.debug("Processed by service in details: classes: {}, Android resources: {}, class path resources: {}, DEX: {}, resource package: {}, package: {}, other: {}, total: {}.",
                ClassNameMapper.format(report.classesMillis),
                ClassNameMapper.format(report.androidResourcesMillis),
                ClassNameMapper.format(report.classPathResourcesMillis),
                ClassNameMapper.format(report.dexMillis),
                ClassNameMapper.format(report.resourcePackageMillis),
                ClassNameMapper.format(report.packageMillis),
                ClassNameMapper.format(report.otherMillis),
                ClassNameMapper.format(report.serviceMillis));

        return report;
    }
}
