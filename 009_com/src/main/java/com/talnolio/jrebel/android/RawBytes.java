package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;

/**
 * Provides a way to pass-through bytes read from an input buffer.
 */
public final class RawBytes implements BufferConsumer {
  private final byte[] data;

  public RawBytes(byte[] data) {
    this.data = data;
  }

  @Override
  public void consume(ByteBuffer out) {
    // Writes every byte of the array in one put, so out must have that much room left.
    out.put(data);
  }
}
