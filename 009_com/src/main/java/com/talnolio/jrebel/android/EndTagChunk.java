package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;

/**
 * An end tag written into a binary XML document.
 */
public final class EndTagChunk implements BufferConsumer {
  public StringRef namespace;
  public StringRef name;

  @Override
  public void consume(ByteBuffer out) {
    out.putShort((short) 0x0103);
    out.putShort((short) 16);
    out.putInt(24);
    out.putInt(0); // line number
    out.putInt(-1); // comment
    ClassNameMapper.writeRef(out, namespace);
    ClassNameMapper.writeRef(out, name);
  }
}
