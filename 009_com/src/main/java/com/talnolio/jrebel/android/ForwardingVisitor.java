/*
 * Passes each XmlVisitor callback straight to a wrapped visitor, so subclasses override only the
 * callbacks they change and inherit plain pass-through for the rest. When the delegate is null,
 * every call is dropped and visitStartTag returns null, which tells the reader to skip the
 * attributes. The character data, namespace and emit methods are final, so subclasses can alter
 * only document, string pool, resource map, start tag and end tag handling.
 */
package com.talnolio.jrebel.android;

import net.dongliu.apk.parser.struct.StringPool;
import net.dongliu.apk.parser.struct.xml.XmlCData;
import net.dongliu.apk.parser.struct.xml.XmlNamespaceEndTag;
import net.dongliu.apk.parser.struct.xml.XmlNamespaceStartTag;
import net.dongliu.apk.parser.struct.xml.XmlNodeEndTag;
import net.dongliu.apk.parser.struct.xml.XmlNodeStartTag;

/**
 * Forwards all requests to an underlying visitor by default.
 */
public class ForwardingVisitor implements XmlVisitor {

  /**
   * May be null; every method checks it before forwarding.
   */
  private final XmlVisitor delegate;

  public ForwardingVisitor(XmlVisitor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void visitDocument(RawChunk chunk) {
    if (delegate != null) {
      delegate.visitDocument(chunk);
    }
  }

  @Override
  public void visitStringPool(RawChunk chunk, StringPool strings) {
    if (delegate != null) {
      delegate.visitStringPool(chunk, strings);
    }
  }

  @Override
  public void visitResourceMap(RawChunk chunk, long[] resources) {
    if (delegate != null) {
      delegate.visitResourceMap(chunk, resources);
    }
  }

  /**
   * A null result from here means the caller gets no attribute handler, so the tag's attributes
   * are not decoded.
   */
  @Override
  public AttributeHandler visitStartTag(RawChunk chunk, XmlNodeStartTag tag) {
    return delegate != null ? delegate.visitStartTag(chunk, tag) : null;
  }

  @Override
  public void visitEndTag(RawChunk chunk, XmlNodeEndTag elementEnd) {
    if (delegate != null) {
      delegate.visitEndTag(chunk, elementEnd);
    }
  }

  @Override
  public final void visitCData(RawChunk chunk, XmlCData data) {
    if (delegate != null) {
      delegate.visitCData(chunk, data);
    }
  }

  @Override
  public final void visitNamespaceStart(RawChunk chunk, XmlNamespaceStartTag ns) {
    if (delegate != null) {
      delegate.visitNamespaceStart(chunk, ns);
    }
  }

  @Override
  public final void visitNamespaceEnd(RawChunk chunk, XmlNamespaceEndTag ns) {
    if (delegate != null) {
      delegate.visitNamespaceEnd(chunk, ns);
    }
  }

  /**
   * Chunks reach the delegate in the order of the emit calls, so a subclass's sequence of emits
   * fixes their relative order.
   */
  @Override
  public final void emit(BufferConsumer chunk) {
    if (delegate != null) {
      delegate.emit(chunk);
    }
  }
}
