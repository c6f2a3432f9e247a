package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;

/**
 * A chunk of the binary XML (manifest) writer that writes itself into the output buffer.
 */
public interface BufferConsumer {
    void consume(ByteBuffer out);
}
