/*
 * Lets a ResourceStep start on another thread before its uploader exists. run() passes the
 * delegate resultFuture, which stays unset until the first check() supplies the uploader, and that
 * first check() then blocks on doneFuture for the delegate's answer or its wrapped failure.
 */
package com.talnolio.jrebel.android;

import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a ResourceStep as a Runnable; the first call to check() hands it
 * the uploader and waits for its result.
 * 
 * 
 */
public final class BackgroundTask implements ResourceStep, Runnable {

	private final ResourceStep delegate;

	private final SettableFuture<Uploader> resultFuture = SettableFuture.create();
	private final SettableFuture<Boolean> doneFuture = SettableFuture.create();
	private final AtomicBoolean started = new AtomicBoolean();

	public BackgroundTask(ResourceStep delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void run() {
		try {
			boolean reloadRequired = delegate.check(resultFuture);
			doneFuture.set(reloadRequired);
		} catch (Throwable t) {
			doneFuture.setException(t);
		}
	}

	@Override
	public final boolean check(Future<Uploader> uploaderFeature) throws IOException, InterruptedException, ExecutionException {
		// Only the first caller hands over the uploader; if run() is never executed, this call
		// waits forever. Later calls run the delegate directly on the calling thread.
		if (!started.getAndSet(true)) {
			resultFuture.set(uploaderFeature.get());
			return doneFuture.get();

		} else {
			return delegate.check(uploaderFeature);
		}
	}

}
