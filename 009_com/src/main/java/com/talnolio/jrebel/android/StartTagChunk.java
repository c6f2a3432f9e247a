package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A start tag written into a binary XML document; each attribute takes 20 bytes.
 */
public final class StartTagChunk implements BufferConsumer {
  static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

  public StringRef namespace;
  public StringRef name;
  public int idIndex;
  public int classIndex;
  public int styleIndex;
  public final List<BufferConsumer> attributes = new ArrayList<>();

  public void addStringAttribute(StringPoolBuilder pool, String attribute, String value) {
    AttributeChunk chunk = newAttribute(pool, attribute);
    chunk.value = pool.intern(value);
    chunk.data = new ResourceValue(ResourceValue.TYPE_STRING, chunk.value.index);
    attributes.add(chunk);
  }

  public void addBooleanAttribute(StringPoolBuilder pool, String attribute, boolean value) {
    AttributeChunk chunk = newAttribute(pool, attribute);
    chunk.data = new ResourceValue(ResourceValue.TYPE_BOOLEAN, value ? -1 : 0);
    attributes.add(chunk);
  }

  private static AttributeChunk newAttribute(StringPoolBuilder pool, String attribute) {
    AttributeChunk chunk = new AttributeChunk();
    chunk.namespace = pool.intern(ANDROID_NAMESPACE);
    chunk.name = pool.attributeName(attribute);
    return chunk;
  }

  @Override
  public void consume(ByteBuffer out) {
    out.putShort((short) 0x0102);
    out.putShort((short) 16);
    out.putInt(16 + 20 + 20 * attributes.size());
    out.putInt(0); // line number
    out.putInt(-1); // comment
    ClassNameMapper.writeRef(out, namespace);
    ClassNameMapper.writeRef(out, name);
    out.putShort((short) 20); // attributeStart
    out.putShort((short) 20); // attributeSize
    out.putShort((short) attributes.size());
    out.putShort((short) idIndex);
    out.putShort((short) classIndex);
    out.putShort((short) styleIndex);
    for (BufferConsumer attribute : attributes) {
      attribute.consume(out);
    }
  }
}
