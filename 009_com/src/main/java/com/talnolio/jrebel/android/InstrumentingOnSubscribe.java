/*
 * Runs ReloadProcessor.processInitial on the subscribing thread, emitting each instrumented
 * archive to the subscriber, and settles the shared future on every path: null on success, the
 * exception on failure.
 */
package com.talnolio.jrebel.android;

import com.google.common.util.concurrent.SettableFuture;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.zt.jrebel.android.service.operation.load.UnsubscribedException;

import rx.Observable;
import rx.Subscriber;

final class InstrumentingOnSubscribe implements Observable.OnSubscribe<StatsRecorder> {
	private TempDirectory dir;
	private Worker worker;
	private SettableFuture<?> future;
	private BundleManager manager;

	InstrumentingOnSubscribe(BundleManager manager, TempDirectory dir, Worker worker, SettableFuture<?> future) {
		this.manager = manager;
		this.dir = dir;
		this.worker = worker;
		this.future = future;
	}

	@Override
	public void call(Subscriber<? super StatsRecorder> subscriber) {
		BundleManager.log.debug("Starting instrumenting");
		try {
			ReloadProcessor.processInitial(manager.context, manager.state, manager.stats.instrumentStats, new RuntimeDirs(dir.getPath()),
					subscriber, worker);
			BundleManager.log.debug("Finished instrumenting");
			subscriber.onCompleted();
			future.set(null);
		} catch (UnsubscribedException ee) {
			BundleManager.log.debug("Instrumenting stopped");
			future.setException(ee);
		} catch (Throwable e) {
			BundleManager.log.debug("Instrumenting failed", e);
			// Other failures reach the subscriber and the future, where processBundle rethrows
			// them.
			subscriber.onError(e);
			future.setException(e);
		}
	}
}
