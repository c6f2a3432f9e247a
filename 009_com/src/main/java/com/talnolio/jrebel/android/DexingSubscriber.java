/*
 * Receives each instrumented archive from the instrumentation stream on a computation thread,
 * dexes its jar and packs the resulting dex files into the bundle through
 * BundleManager.packDexFiles, recording dexing and packing times in the manager's stats. A failure
 * or a stop marks the shared future as failed, forwards the error to the downstream subscriber and
 * unsubscribes, which also ends the wait on the latch in processBundle. Cancelling the token
 * unsubscribes it as well.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.SettableFuture;
import com.talnolio.jrebel.android.runtime.json.bundle.DexInfo;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.zt.jrebel.android.service.dex.DexClassException;
import com.zt.jrebel.android.service.operation.load.UnsubscribedException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ByteSource;

import rx.Subscriber;

final class DexingSubscriber extends Subscriber<StatsRecorder> {
	private Timeline timeline;
	private Worker worker;
	private CancellationToken token;
	private Bundle bundle;
	private Subscriber<? super ClassUpload> subscriber;
	private SettableFuture<?> future;
	private Runnable onComplete;
	private BundleManager manager;

	DexingSubscriber(BundleManager manager, Timeline timeline, CancellationToken token, Bundle bundle,
			Subscriber<? super ClassUpload> subscriber, SettableFuture<?> future, Runnable onComplete) {
		this.manager = manager;
		this.timeline = timeline;
		this.token = token;
		this.bundle = bundle;
		this.subscriber = subscriber;
		this.future = future;
		this.onComplete = onComplete;
		this.worker = timeline.addWorker("Service Dexer");
	}

	@Override
	public void onStart() {
		// Cancelling the token unsubscribes this subscriber, so no more archives are dexed.
		token.addListener(new Runnable() {
			private DexingSubscriber owner = DexingSubscriber.this;

			@Override
			public void run() {
				owner.unsubscribe();
			}
		});
	}

	@Override
	public void onCompleted() {
		// One of the two calls that postJobActions needs before it completes the job.
		onComplete.run();
	}

	@Override
	public void onError(Throwable e) {
		subscriber.onError(e);
	}

	@Override
	public void onNext(final StatsRecorder stats) {
		Task task = worker.addTask(stats.appId);
		task.setAnonymousLabel(stats.buildId);
		try {
			if (subscriber.isUnsubscribed()) {
				throw new UnsubscribedException();
			}
			BundleManager.log.debug("Starting dexing {}", stats.appId);
			ArchivePaths target = stats.target;
			try {
				Stopwatch timer;
				long dexingTime;
				long dexPackingTime;

				try {
					// A small JSON entry recording whether the archive is reloadable is packed
					// beside each dex file.
					boolean isReloadable = (stats.getType() == ReloadMode.RELOADABLE);
					DexInfo dexInfo = new DexInfo();
					dexInfo.reloadable = isReloadable;
					ByteSource infoFile = new ByteSource(dexInfo.getFilename(), JsonCodec.toBytes(dexInfo));

					// dex the classes
					timer = Stopwatch.createStarted();
					Path rootPath = target.getDexesPath();
					Files.createDirectories(rootPath);
					manager.context.dexFiles.dex(token, rootPath, target.getJarPath());
					dexingTime = timer.stop().elapsed(TimeUnit.MILLISECONDS);

					// pack dex files into bundle
					timer = timer.reset().start();
					int dexCount = manager.packDexFiles(bundle, rootPath, infoFile, subscriber, stats.appId,
							stats.buildId);
					dexPackingTime = timer.elapsed(TimeUnit.MILLISECONDS);

					stats.recordCountAndTime(manager.stats.instrumentStats, dexCount, dexingTime);
					manager.stats.instrumentStats.packagingTime = ClassNameMapper.sum(new Long[] {
							manager.stats.instrumentStats.packagingTime, dexPackingTime });
				} catch (DexClassException dce) {
					dce.dumpClass(stats.classSource, target, manager.context.dumpDir);
				}

				BundleManager.log.debug("Finished dexing {}", stats.appId);
			} finally {
				// Cleanup runs on success and failure: everything under target when temp files are
				// to be deleted, otherwise only the dex output.
				if (manager.context.deleteTempFiles) {
					target.deleteAll();
				} else {
					FileUtils.deleteQuietly(target.getDexesPath().toFile());
				}
			}
		} catch (Throwable e) {
			if (e instanceof UnsubscribedException) {
				BundleManager.log.debug("Dexing {} stopped", stats);
			} else {
				BundleManager.log.debug("Dexing {} failed:", stats, e);
			}
			// Has no effect if the instrumentation side already settled the future.
			future.setException(e);
			subscriber.onError(e);
			unsubscribe();
			return;
		} finally {
			task.finish();
		}
	}
}
