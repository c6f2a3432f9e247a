/*
 * Serializes runs through one instance by holding its lock for the whole delegate call. Separate
 * wrappers around the same delegate do not block each other, and exceptions pass through
 * unchanged.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.dex.DexClassException;
import com.zt.jrebel.android.service.dex.DexException;

import java.io.IOException;
import java.util.List;

/** Ensures the underlying {@link DexRunner} is executed one at a time */
final class SynchronizedDexer implements DexRunner {

  private final DexRunner delegate;

  public SynchronizedDexer(DexRunner delegate) {
    this.delegate = delegate;
  }

  @Override
  public final synchronized void run(List<String> inputs, CancellationToken token)
      throws DexClassException, DexException, IOException {
    delegate.run(inputs, token);
  }
}
