/*
 * A resource step that blocks until the uploader future completes, commits that uploader and
 * always returns false.
 */
package com.talnolio.jrebel.android;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class FutureAwaiter implements ResourceStep {
  @Override
  public final boolean check(final Future<Uploader> future) throws InterruptedException, ExecutionException {
    // A failure inside the task comes out here as ExecutionException, and the commit is then
    // skipped.
    Uploader uploader = future.get();
    uploader.commit();

    return false;
  }
}
