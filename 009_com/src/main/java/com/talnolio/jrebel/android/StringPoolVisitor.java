/*
 * Captures the document's string pool. It rejects pools that carry styles, stores the header in
 * the shared StringPoolHolder and loads the strings into its pool builder, without passing the
 * call on to the delegate.
 */
package com.talnolio.jrebel.android;

import net.dongliu.apk.parser.struct.StringPool;
import net.dongliu.apk.parser.struct.StringPoolHeader;

/**
 * Grabs the string pool for resolving element names and attribute references.
 */
public final class StringPoolVisitor extends ForwardingVisitor {
  private final StringPoolHolder holder;

  public StringPoolVisitor(XmlVisitor delegate, StringPoolHolder holder) {
    super(delegate);
    this.holder = holder;
  }

  @Override
  public void visitStringPool(RawChunk chunk, StringPool strings) {
    // The reader builds a StringPoolHeader for string pool chunks, which is what lets this cast
    // succeed.
    StringPoolHeader header = (StringPoolHeader) chunk.header;
    if (header.getStyleCount() > 0L) {
      throw new IllegalArgumentException("Styles are not supported");
    }
    holder.header = header;
    holder.pool.load(strings);
  }
}
