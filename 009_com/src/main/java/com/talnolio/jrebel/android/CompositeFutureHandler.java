/*
 * Runs every wrapped step against the same future and reports whether any of them did a reload.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class CompositeFutureHandler implements ResourceStep {
	private final ResourceStep[] handlers;

	public CompositeFutureHandler(ResourceStep... handlers) {
		this.handlers = handlers;
	}

	@Override
	public boolean check(Future<Uploader> future) throws IOException, InterruptedException,
			ExecutionException {
		boolean reloadDone = false;
		for (ResourceStep handler : handlers) {
			// The non-short-circuit |= means each later step still runs after one returns true; an
			// exception stops the loop.
			reloadDone |= handler.check(future);
		}
		return reloadDone;
	}
}
