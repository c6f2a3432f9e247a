package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;

import net.dongliu.apk.parser.struct.ChunkHeader;

/**
 * A sequence of bytes corresponding to a chunk. Offset and size correspond to what is specified
 * within the header.
 */
public final class RawChunk implements BufferConsumer {
  public final ByteBuffer buffer;
  public final int chunkStart; // not header start, but offset beyond the header
  public final ChunkHeader header;

  public RawChunk(ByteBuffer buffer, int chunkStart, ChunkHeader header) {
    this.buffer = buffer;
    this.chunkStart = chunkStart;
    this.header = header;
  }

  @Override
  public void consume(ByteBuffer out) {
    int oldPosition = buffer.position();
    // chunkStart lies past the header, so subtracting the header size rewinds to the chunk type
    // field. The header is therefore copied too.
    buffer.position(chunkStart - header.getHeaderSize());
    // Handle special case with the document (chunk type 3), the header contains file size,
    // not the chunk itself.
    int contentsSize = header.getChunkType() == 3
        ? header.getHeaderSize()
        : (int) header.getChunkSize();
    // Copies from the rewound position without moving the shared buffer's position.
    ByteBuffer copy = this.buffer.slice();
    copy.limit(contentsSize);
    out.put(copy);
    // Restores the position so whoever is reading the buffer continues where it left off.
    buffer.position(oldPosition);
  }
}
