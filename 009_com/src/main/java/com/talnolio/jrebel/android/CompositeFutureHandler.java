package com.talnolio.jrebel.android;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class CompositeFutureHandler implements FutureHandler {
	private final FutureHandler[] handlers;

	public CompositeFutureHandler(FutureHandler... handlers) {
		this.handlers = handlers;
	}

	@Override
	public boolean check(Future<Uploader> future) throws IOException, InterruptedException,
			ExecutionException {
		boolean reloadDone = false;
		for (FutureHandler handler : handlers) {
			reloadDone |= handler.check(future);
		}
		return reloadDone;
	}
}
