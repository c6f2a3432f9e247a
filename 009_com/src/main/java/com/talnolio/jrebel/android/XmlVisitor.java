package com.talnolio.jrebel.android;

import net.dongliu.apk.parser.struct.StringPool;
import net.dongliu.apk.parser.struct.xml.XmlCData;
import net.dongliu.apk.parser.struct.xml.XmlNamespaceEndTag;
import net.dongliu.apk.parser.struct.xml.XmlNamespaceStartTag;
import net.dongliu.apk.parser.struct.xml.XmlNodeEndTag;
import net.dongliu.apk.parser.struct.xml.XmlNodeStartTag;

/**
 * Visitor for a parsed XML tree.
 */
public interface XmlVisitor {
  /**
   * Visits document metadata. The document header contains the data length.
   */
  void visitDocument(RawChunk chunk);

  /**
   * Visits the string pool, which is shared between element and attribute names,
   * namespaces and values.
   */
  void visitStringPool(RawChunk chunk, StringPool strings);

  /**
   * Visits resource mapping from string pool indices to framework resource identifiers.
   */
  void visitResourceMap(RawChunk chunk, long[] resourceIds);

  /**
   * Visits an XML tag. Returns a non-<code>null</code> attribute handler only if interested
   * in attributes.
   */
  AttributeHandler visitStartTag(RawChunk chunk, XmlNodeStartTag tag);

  /**
   * Visits end of the XML tag.
   */
  void visitEndTag(RawChunk chunk, XmlNodeEndTag tag);

  /**
   * Visits character data.
   */
  void visitCData(RawChunk chunk, XmlCData data);

  /**
   * Visits start of a namespace.
   */
  void visitNamespaceStart(RawChunk chunk, XmlNamespaceStartTag tag);

  /**
   * Visits end of a namespace.
   */
  void visitNamespaceEnd(RawChunk chunk, XmlNamespaceEndTag tag);

  /**
   * Sends an extra chunk to the output stream alongside the visited chunks. Visitors add content
   * only by emitting it, and ForwardingVisitor passes emitted chunks down the chain unchanged.
   * Without a delegate at the end of the chain, the chunk is dropped.
   */
  void emit(BufferConsumer chunk);
}
