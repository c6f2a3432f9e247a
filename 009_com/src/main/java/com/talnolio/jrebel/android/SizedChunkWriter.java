/*
 * Base class for writing a chunk whose size is computed from its content. Subclasses write the
 * chunk-specific header and the body into scratch buffers. consume then prefixes them with the
 * type, header size and total size, copies both into the output, and checks that exactly chunkSize
 * bytes were written.
 */
package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a chunk to a buffer supporting exact size allocation.
 */
public abstract class SizedChunkWriter implements BufferConsumer {
  public abstract int chunkType();

  public abstract void writeHeader(ByteBuffer out);

  public abstract void writeBody(ByteBuffer out);

  @Override
  public final void consume(ByteBuffer out) {
    int offset = out.position();
    int length = out.limit() - offset;

    // The chunk-specific header must fit in 1024 bytes.
    final ByteBuffer head = allocateLittleEndian(1024);
    {
      writeHeader(head);
    }
    head.flip();
    // 8 bytes of the common chunk header precede the chunk specific header
    final int headLength = 8 + head.limit();

    // The body may use only the output space left after the header.
    final ByteBuffer body = allocateLittleEndian(length - headLength);
    {
      writeBody(body);
    }
    body.flip();

    final int chunkSize = headLength + body.limit();

    out.putShort((short) chunkType());
    out.putShort((short) headLength);
    out.putInt(chunkSize);
    out.put(head);
    out.put(body);

    // A negative position change gets the capacity added back; any mismatch with chunkSize throws.
    int positionChange = out.position() - offset;
    if (positionChange < 0) {
      positionChange += out.capacity();
    }
    if (positionChange != chunkSize) {
      throw new IllegalArgumentException(
          "Expected chunk size " + chunkSize + " instead of " + positionChange);
    }
  }

  public static ByteBuffer allocateLittleEndian(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }
}
