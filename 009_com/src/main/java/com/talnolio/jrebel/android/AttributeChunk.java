package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;

/**
 * Attribute canonized. Namespace and name map to string pool entries.
 */
public final class AttributeChunk implements BufferConsumer {
  public StringRef namespace;
  public StringRef name;
  public StringRef value;
  public BufferConsumer data;

  @Override
  public void consume(ByteBuffer out) {
    ClassNameMapper.writeRef(out, namespace);
    ClassNameMapper.writeRef(out, name);
    ClassNameMapper.writeRef(out, value);
    data.consume(out);
  }
}
