/*
 * Builds reload bundles for an app and keeps the session metadata that controls them. shouldReload
 * restores that metadata from a bundle's data file, while loadInitClass and loadDiffClass start a
 * full or incremental build, and both run through processBundle. processBundle instruments classes
 * on the calling thread and hands each instrumented archive to a DexingSubscriber on the
 * computation scheduler, which calls back into packDexFiles. It then packs a metadata archive and
 * saves the state on the shared executor. The state object is shared and changed in place, and a
 * semaphore held in it keeps builds apart until each build's state has been written to disk.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.SettableFuture;
import com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo;
import com.talnolio.jrebel.android.runtime.json.bundle.InitClassInfo;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.zt.jrebel.android.service.operation.load.UnsubscribedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class BundleManager implements ClassLoadingCallback {

	static final Logger log = LoggerFactory.getLogger(BundleManager.class);

	final AgentLoadStats stats;
	/**
	 * Session metadata shared with the helpers through this field; it is changed in place, never
	 * replaced, so every reference to it sees the current state.
	 */
	final CachedMetadata state;
	final AppRuntime context;

	public BundleManager(AppRuntime context, CachedMetadata state, AgentLoadStats stats) {
		this.context = context;
		this.state = state;
		this.stats = stats;
	}

	/**
	 * Reads the state from the disk. Returns false if the state was missing,
	 * unreadable or stale.
	 */
	@Override
	@SneakyThrows
	public final boolean shouldReload(Bundle bundle) {
		// Covers the read and the post-read processing; it is added to agentStartTime only when
		// the load succeeds.
		Stopwatch timer = Stopwatch.createStarted();
		Worker worker = context.timeline.addWorker("Service Loader");
		Task task = worker.addTask("Read Metadata");
		log.debug("Loading {}", bundle);

		/* Clear the current state. */
		state.state = null;
		// Clearing first means a false return leaves no state from an earlier session, so a full
		// load or setSessionState must supply one before loadDiffClass can run.
		state.source = null;
		stats.reset();

		Path file = bundle.getDataFile();
		if (!Files.exists(file)) {
			log.debug("Missing data file: {}", file);
			return false;
		}

		log.debug("Reading app files.");
		CachedMetadata cache;
		try {
			cache = CachedMetadata.read(file);
		} catch (InterruptedException e) {
			// Rethrown through SneakyThrows so that an interrupt ends the load instead of being
			// treated like an unreadable file.
			throw e;
		} catch (Exception e) {
			log.debug("Failed to read state from disk", e);
			return false;
		}

		// The version is stamped from context.apiLevel by loadInitClass, so a file saved under API
		// level 28 is rejected when running on 30.
		if (this.context.apiLevel != cache.state.version) {
			log.debug("State read from disk is invalid - expected API level {} instead of {}", this.context.apiLevel,
					cache.state.version);
			cache = null;
		}
		if (cache == null) {
			log.debug("invalid state read from disk");
			return false;
		}

		assignState(cache);
		task.finish();
		task = worker.addTask("Process After Read");
		log.debug("processing after deserializing from disk");
		ReloadProcessor.processAfterRead(cache, context.resourceSet);
		log.debug("processing done");
		task.finish();
		stats.agentStartTime = ClassNameMapper.sum(new Long[] { stats.agentStartTime,
				timer.elapsed(TimeUnit.MILLISECONDS) });

		log.debug("Loaded from {} and {}", bundle.entries, file);
		return true;
	}

	@Override
	public final CachedMetadata getSessionState() {
		return state;
	}

	@Override
	public final void setSessionState(CachedMetadata state) {
		// Copies the given object's fields into the held instance rather than keeping the
		// argument.
		log.debug("Copying state from {} to {}", state, this.state);
		assignState(state);
	}

	private void assignState(CachedMetadata newState) {
		// copy the fields into the existing instance instead of replacing it
		this.state.state = newState.state;
		this.state.source = newState.source;
	}

	@Override
	public final Bundle loadInitClass(InitClassInfo classInfo, Subscriber<? super ClassUpload> subscriber)
			throws IOException {
		// A full load starts from a fresh LockedState stamped with the current API level, which is
		// what shouldReload later compares against.
		stats.reset();
		stats.stage = AgentLoadStats.Stage.Full;
		LockedState newState = new LockedState();
		newState.version = context.apiLevel;
		state.state = newState;
		state.source = new ClassSource();

		BundleSession session = context.reloadWorkDirectory.getInitialSection();
		Bundle bundle = session.createBundle(classInfo);

		ReloadDirectoryFactory dirFactory = context.reloadDirectoryFactory;
		dirFactory.checkWorkDirectory();
		Path oldDirectory = dirFactory.directory.resolve("initial");
		Files.createDirectories(oldDirectory);

		// The NONE token makes a full load uncancellable, and the result of processBundle is
		// ignored, so the bundle is returned even when nothing was instrumented.
		processBundle(bundle, new TempDirectory(oldDirectory), subscriber, NoopCancellationToken.NONE);

		return bundle;
	}

	@Override
	public final Bundle loadDiffClass(DiffClassInfo classInfo, Subscriber<? super ClassUpload> subscriber,
			CancellationToken token) throws IOException {
		// Needs state.state to be set already, by a full load, a successful shouldReload or
		// setSessionState.
		if (state.state.phase.isReloadingOrReloaded()) {
			throw new IllegalStateException("No reloads expected.");
		}
		stats.stage = AgentLoadStats.Stage.Incremental;

		BundleSession session = context.reloadWorkDirectory.createDeltaSection();
		Bundle bundle = session.createBundle(classInfo);

		ReloadDirectoryFactory dirFactory = context.reloadDirectoryFactory;
		// The counter gives each incremental build its own folder: the first is diff-1, the next
		// diff-2.
		int reloadIndex = dirFactory.reloadCount.incrementAndGet();

		dirFactory.checkWorkDirectory();
		Path diffPath = dirFactory.directory.resolve("diff" + "-" + reloadIndex);
		Files.createDirectories(diffPath);

		TempDirectory diffDirectory = new TempDirectory(diffPath);
		try {
			if (processBundle(bundle, diffDirectory, subscriber, token)) {
				return bundle;
			} else {
				session.discard();
				return null;
			}
		} catch (CancellationException e) {
			// On cancellation the partial bundle and its working folder are removed before the
			// exception moves on.
			bundle.discard();
			diffDirectory.delete();
			throw e;
		}
	}

	/**
	 * Returns true only when classes were instrumented; the caller's subscriber is completed
	 * through postJobActions or failed through onError.
	 */
	@SneakyThrows
	private boolean processBundle(final Bundle bundle, final TempDirectory dir,
			final Subscriber<? super ClassUpload> subscriber, final CancellationToken token) {
		log.debug("Creating {}", bundle);

		CachedMetadata session = state;
		Semaphore reloadFinished = session.state.reloadLock;
		// Set to false once the background state write takes over releasing the semaphore.
		boolean releaseLock = true;

		// Blocks until the previous build has released the lock, which may be after its state
		// write on the executor.
		reloadFinished.acquire();
		try {
			Stopwatch timer = Stopwatch.createStarted();
			stats.instrumentStats = new InstrumentationStats();

			// does its work on the second call: once after dexing and once after the metadata step
			Runnable postJobActions = new Runnable() {
				// Run once by DexingSubscriber.onCompleted on a computation thread and once below
				// on the calling thread, hence synchronized; whichever call comes second cleans up
				// and completes the subscriber.
				private int pending = 2;

				@Override
				public synchronized void run() {
					if (--pending == 0) {
						try {
							log.debug("All archives created.");
							if (context.deleteTempFiles) {
								dir.delete();
							}
							if (!bundle.entries.isEmpty()) {
								bundle.flush();
							}
							subscriber.onCompleted();
						} catch (Throwable e) {
							subscriber.onError(e);
						}
					}
				}
			};

			Timeline timeline = context.timeline;
			Worker instrumentationWorker = timeline.addWorker("Service Loader");

			SettableFuture<?> instrumentationFuture = SettableFuture.create();
			CountDownLatch dexed = new CountDownLatch(1);

			// The OnSubscribe runs inside subscribe on this thread, so instrumentation is over
			// when subscribe returns, while dexing goes on in the computation scheduler.
			Observable.create(new InstrumentingOnSubscribe(this, dir, instrumentationWorker, instrumentationFuture))
					.observeOn(Schedulers.computation())
					.doOnUnsubscribe(dexed::countDown)
					.subscribe(new DexingSubscriber(this, timeline, token, bundle, subscriber, instrumentationFuture,
							postJobActions));
			// InstrumentingOnSubscribe.call settles the future on every path, so it is done by
			// this point.
			if (!instrumentationFuture.isDone()) {
				throw new IllegalStateException("Processing classes should be finished.");
			}
			try {
				instrumentationFuture.get();
			} catch (ExecutionException e) {
				// an unsubscribed run is reported as a cancellation
				if (e.getCause() instanceof UnsubscribedException) {
					throw new CancellationException();
				} else {
					throw e;
				}
			}
			// the dexing reads the instrumented jars in dir, which the metadata step deletes
			dexed.await();

			boolean hasContent = stats.instrumentStats.hasInstrumentedClasses();
			if (hasContent) {
				Task metadataTask = instrumentationWorker.addTask("Metadata for Agent");
				try {
					// ensure we should create a metadata
					token.throwIfCancelled();

					List<ZipEntrySource> files = new ArrayList<ZipEntrySource>();
					DiffClassInfo info = bundle.diffInfo;
					files.add(new ByteSource(info.getFilename(), JsonCodec.toBytes(info)));

					Stopwatch metadataTimer = Stopwatch.createStarted();
					session.state.resolveReloadCache();
					ConstructorCache cache = session.state.reloadCache;
					int cacheSize = cache.entries.size();
					boolean valid = true;
					if (cacheSize != 0) {
						// Example: keys {1, 2, 3} give size 3 and largest key 3, which passes;
						// keys {1, 2, 5} give largest key 5 against size 3, which fails.
						Integer[] keys = cache.entries.keySet().toArray(new Integer[0]);
						Arrays.sort(keys);
						// the largest key must not exceed the number of entries
						if (keys[keys.length - 1] > cacheSize) {
							valid = false;
						}
					}
					if (!valid) {
						throw new IllegalStateException("The metadata is invalid!");
					}
					ZipEntrySource metadata = ClassNameMapper
							.toZipEntry(ClassNameMapper.buildMetadata(session.state, info.versionId), dir);
					// Applied only after the metadata has been built from the pending state.
					session.state.apply();

					// add bytes used for metadata
					stats.instrumentStats.setupTime = Files.size(dir.getPath());
					stats.instrumentStats.metadataTime = metadataTimer.stop().elapsed(TimeUnit.MILLISECONDS);
					files.add(metadata);

					// add metadata to the bundle
					Stopwatch packagingTimer = Stopwatch.createStarted();
					final Path path = bundle.getOutputPath();
					BundleWriter.write(path, files);

					// get the full size of the bundle
					stats.startTime = Files.size(path);
					long length = packagingTimer.elapsed(TimeUnit.MILLISECONDS);
					stats.instrumentStats.packagingTime = ClassNameMapper.sum(new Long[] {
							stats.instrumentStats.packagingTime, length });
					// The metadata archive is emitted with a null build id and the label
					// "Metadata".
					subscriber.onNext(new ClassUpload(null, path, "Metadata", bundle, true));
				} finally {
					// Deletes the working folder even when cancelled or failed.
					FileUtils.deleteQuietly(dir.getPath().toFile());
				}
				metadataTask.finish();
			} else {
				log.debug("No (changed) classes were found.");
			}

			// The second call to postJobActions; when dexing has already completed, this one
			// finishes the job.
			postJobActions.run();

			stats.instrumentStats.totalTime = timer.stop().elapsed(TimeUnit.MILLISECONDS);
			stats.instrumentStats.logSummary();

			if (hasContent) {
				// Ownership of the semaphore moves to the background task, so the next build waits
				// until this state is on disk.
				releaseLock = false;
				context.executor.execute(new Runnable() {
					@Override
					public void run() {
						Task task = timeline.addWorker("Metadata for Service").addTask("Write Metadata");
						try {
							Stopwatch writeTimer = Stopwatch.createStarted();
							try {
								// A failed write is only logged; the semaphore is still released
								// in the finally.
								state.write(bundle.getDataFile());
							} catch (Exception e) {
								log.error("Failed to write state onto disk:", e);
							}
							stats.metadataTime = writeTimer.stop().elapsed(TimeUnit.MILLISECONDS);
						} finally {
							reloadFinished.release();
							task.finish();
						}
					}
				});
				log.debug("Bundle created.");
			}

			return hasContent;
		} finally {
			if (releaseLock) {
				reloadFinished.release();
			}
		}
	}

	final int packDexFiles(final Bundle bundle, Path rootPath, ZipEntrySource metadata,
			Subscriber<? super ClassUpload> subscriber, String appId, String buildId) throws IOException {

		// Example: with classes.dex and classes2.dex present, the first is packed under appId, the
		// second under appId-2 and buildId-2, classes3.dex is missing and the method returns 2.
		int dexCount = 1;
		Path inputPath = rootPath.resolve("classes.dex");

		if (!Files.exists(inputPath)) {
			throw new FileNotFoundException(inputPath.toString());
		}
		packDexFile(bundle, inputPath, metadata, subscriber, appId, buildId);
		while (true) {
			Path nextPath = rootPath.resolve("classes" + ++dexCount + ".dex");
			if (!Files.exists(nextPath)) {
				break;
			}
			String dexName = appId + "-" + dexCount;
			String dexBuildIdentifier = buildId + "-" + dexCount;
			packDexFile(bundle, nextPath, metadata, subscriber, dexName, dexBuildIdentifier);
		}
		return --dexCount;
	}

	private void packDexFile(Bundle bundle, Path dex, ZipEntrySource metadata, Subscriber<? super ClassUpload> subscriber,
			String appId, String buildId) throws IOException {
		// Stops packing once the downstream subscriber has gone; DexingSubscriber reports this as
		// a stop rather than a failure.
		if (subscriber.isUnsubscribed()) {
			throw new UnsubscribedException();
		}
		Path outputPath = bundle.getOutputPath();

		// add dex to the bundle
		ZipUtil.packEntry(dex.toFile(), outputPath.toFile(), "classes.dex");

		// add package metadata
		BundleWriter.write(outputPath, Arrays.asList(
				new FileSource("classes.dex", dex.toFile()),
				metadata
				));

		// calculate total file size
		stats.startTime = ClassNameMapper.sum(new Long[] { stats.startTime, Files.size(outputPath) });
		subscriber.onNext(new ClassUpload(buildId, outputPath, appId, bundle, true));
	}

	@Override
	public final void handleBatch(final ClassBatch batch) {
		// Counts bundles in the batch, and separately the sum of their entries as the dex count.
		stats.uploadedClasses = batch.classes.size();
		int dexCount = 0;
		for (Bundle bundle : batch.classes) {
			dexCount += bundle.entries.size();
		}
		stats.uploadedDex = dexCount;
	}
}
