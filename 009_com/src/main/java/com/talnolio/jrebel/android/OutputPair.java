package com.talnolio.jrebel.android;

import java.io.Closeable;

import org.apache.commons.io.IOUtils;

/**
 * The output of the instrumented classes and the output of their originals.
 */
public final class OutputPair implements Closeable {
  public final EntryOutput jarOutput;
  public final EntryOutput originalOutput;

  public OutputPair(EntryOutput jarOutput, EntryOutput originalOutput) {
    this.jarOutput = jarOutput;
    this.originalOutput = originalOutput;
  }

  @Override
  public void close() {
    IOUtils.closeQuietly(jarOutput);
    IOUtils.closeQuietly(originalOutput);
  }
}
