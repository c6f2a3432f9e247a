/*
 * A resource step that receives the pending uploader and returns a boolean result.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface ResourceStep {
    boolean check(Future<Uploader> uploaderFuture) throws IOException, InterruptedException, ExecutionException;
}
