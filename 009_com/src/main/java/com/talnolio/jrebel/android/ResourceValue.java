package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;

/**
 * A typed attribute value (Res_value): a reference to a resource by default, or a string or boolean.
 */
public final class ResourceValue implements BufferConsumer {
  static final int TYPE_REFERENCE = 0x01;
  static final int TYPE_STRING = 0x03;
  static final int TYPE_BOOLEAN = 0x12;

  private final int type;
  private final int data;

  public ResourceValue(int resourceId) {
    this(TYPE_REFERENCE, resourceId);
  }

  ResourceValue(int type, int data) {
    this.type = type;
    this.data = data;
  }

  @Override
  public void consume(ByteBuffer out) {
    out.putShort((short) 8);
    out.put((byte) 0);
    out.put((byte) type);
    out.putInt(data);
  }
}
