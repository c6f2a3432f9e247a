/*
 * Work that receives a cancellation token to check or wait on while it runs.
 */
package com.talnolio.jrebel.android;

public interface CancellableTask {

  void run(CancellationToken token);

}
