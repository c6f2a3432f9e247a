/*
 * Reads a binary XML document chunk by chunk from a little-endian duplicate of the input buffer.
 * readChunkHeader parses the common header and any type-specific fields and normally leaves the
 * position at the chunk body. newChunk then records that position in a RawChunk, and readStartTag
 * decodes a start tag body and reports it to the visitor. strings must be set before start tags
 * are read, and resourceIds optionally, since names and values are looked up there.
 */
package com.talnolio.jrebel.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import net.dongliu.apk.parser.bean.Locales;
import net.dongliu.apk.parser.exception.ParserException;
import net.dongliu.apk.parser.struct.ChunkHeader;
import net.dongliu.apk.parser.struct.StringPool;
import net.dongliu.apk.parser.struct.StringPoolHeader;
import net.dongliu.apk.parser.struct.xml.Attribute;
import net.dongliu.apk.parser.struct.xml.XmlHeader;
import net.dongliu.apk.parser.struct.xml.XmlNodeHeader;
import net.dongliu.apk.parser.struct.xml.XmlNodeStartTag;
import net.dongliu.apk.parser.struct.xml.XmlResourceMapHeader;
import net.dongliu.apk.parser.utils.Buffers;
import net.dongliu.apk.parser.utils.ParseUtils;

/**
 * Provides simple API for navigating in the structure of an XML document. Assumes
 * binary AndroidManifest.xml format.
 */
public final class XmlChunkReader {
  /**
   * A duplicate of the constructor argument: position and byte order change without touching the
   * caller's buffer, while the content is shared.
   */
  public ByteBuffer buffer;
  public StringPool strings;
  /**
   * Optional names used when an attribute's pool string is empty, indexed by the attribute name
   * index.
   */
  public String[] resourceIds;
  /**
   * Must be set before readStartTag; its start tag callback decides whether the attributes get
   * decoded.
   */
  public XmlVisitor visitor;

  private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

  public XmlChunkReader(ByteBuffer buffer) {
    Locale locale = Locales.any;
    this.buffer = buffer.duplicate();
    this.buffer.order(byteOrder);
  }

  public RawChunk newChunk(ChunkHeader header) {
    // The current position, which is past the header after readChunkHeader, becomes chunkStart.
    return new RawChunk(buffer, buffer.position(), header);
  }

  /**
   * Expects the position at the start of the tag body. If the visitor returns null, the position
   * stays just past the name field, eight bytes into the body, and the attributes are not read.
   */
  public XmlNodeStartTag readStartTag(RawChunk chunk) {
    // Read the tag contents.
    int namespace = this.buffer.getInt();
    int name = this.buffer.getInt();
    XmlNodeStartTag tag = new XmlNodeStartTag();
    // Only positive indices are resolved, so zero or -1 leaves the namespace unset.
    if (namespace > 0) {
      tag.setNamespace(strings.get(namespace));
    }
    tag.setName(strings.get(name));

    AttributeHandler attributeHandler = visitor.visitStartTag(chunk, tag);
    if (attributeHandler != null) {
      // Interested in attributes.
      ByteBuffer in = this.buffer;

      Buffers.readUShort(in); // attributeStart: not relevant
      Buffers.readUShort(in); // attributeSize: not relevant
      int attributeCount = Buffers.readUShort(in);
      Buffers.readUShort(in); // id index: not relevant
      Buffers.readUShort(in); // class index: not relevant
      Buffers.readUShort(in); // style index: not relevant

      // Each attribute holds namespace, name and raw value indices, followed by a typed value that
      // ParseUtils.readResValue reads; the handler gets each attribute as soon as it is complete.
      for (int i = 0; i < attributeCount; i++) {
        int attributeNamespace = this.buffer.getInt();
        int attributeName = this.buffer.getInt();
        Attribute attribute = new Attribute();
        if (attributeNamespace > 0) {
          attribute.setNamespace(strings.get(attributeNamespace));
        }
        attribute.setName(strings.get(attributeName));
        // Example: an empty name with name index 3 and five resource ids is replaced by
        // resourceIds[3]; an out-of-range index keeps the empty name.
        if (attribute.getName().isEmpty() && resourceIds != null && attributeName < resourceIds.length) {
          attribute.setName(resourceIds[attributeName]);
        }
        int attributeRawValue = this.buffer.getInt();
        // Zero or negative raw value indices leave the attribute without a raw string.
        if (attributeRawValue > 0) {
          attribute.setRawValue(strings.get(attributeRawValue));
        }
        attribute.setTypedValue(ParseUtils.readResValue(
            this.buffer,
            strings));
        attributeHandler.handleAttribute(attribute);
      }
    }
    return tag;
  }
  
  public ChunkHeader readChunkHeader() {
    // null marks the end of the input.
    if (!buffer.hasRemaining()) {
      return null;
    }
    long base = buffer.position();
    int chunkType = Buffers.readUShort(this.buffer);
    int headerSize = Buffers.readUShort(this.buffer);
    long chunkSize = Buffers.readUInt(this.buffer);

    // String pool, node and resource map headers end by moving to base + headerSize, which skips
    // any extra header bytes and lands on the body; the document case leaves the position right
    // after the eight common bytes.
    switch (chunkType) {
      case 3: // XML document
        return new XmlHeader(chunkType, headerSize, chunkSize);
      case 1: // string pool
        StringPoolHeader stringPoolChunk = new StringPoolHeader(chunkType, headerSize, chunkSize);

        // Example: the eight common bytes plus these five 4-byte fields make a 28-byte string pool
        // header.
        stringPoolChunk.setStringCount(Buffers.readUInt(this.buffer));
        stringPoolChunk.setStyleCount(Buffers.readUInt(this.buffer));
        stringPoolChunk.setFlags(Buffers.readUInt(this.buffer));
        stringPoolChunk.setStringsStart(Buffers.readUInt(this.buffer));
        stringPoolChunk.setStylesStart(Buffers.readUInt(this.buffer));
        this.buffer.position((int) (base + headerSize));
        return stringPoolChunk;
      case 256: // namespace start
      case 257: // namespace end
      case 258: // element start
      case 259: // element end
      case 260: // character data
        XmlNodeHeader nodeHeader = new XmlNodeHeader(chunkType, headerSize, chunkSize);

        nodeHeader.setLineNum((int) Buffers.readUInt(this.buffer));
        nodeHeader.setCommentRef((int) Buffers.readUInt(this.buffer));
        this.buffer.position((int) (base + headerSize));
        return nodeHeader;
      case 384: // resource map
        this.buffer.position((int) (base + headerSize));
        return new XmlResourceMapHeader(chunkType, headerSize, chunkSize);
      default:
        // Any other chunk type stops parsing here.
        throw new ParserException("Unexpected chunk type:" + chunkType);
    }
  }

}
