/*
 * Defines a protobuf message pairing a string name with a 64-bit index, using the Wire runtime.
 * Instances are immutable, and changes go through newBuilder, which copies both fields and any
 * unknown fields into a builder whose build requires both values. The nested adapter writes name
 * as field 1 and index as field 2, then appends unrecognised bytes. Reading does the reverse, so a
 * round trip keeps fields this class does not know.
 */
package com.talnolio.jrebel.android.studio;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

/**
 * Mapping of an applicationId to an index number.
 * Used to allocate a directory where to output files.
 */
public final class AppIdIndex extends Message<AppIdIndex, AppIdIndex.AppIdIndexBuilder> {

  /**
   * Shared codec for this message; the superclass constructor receives it, so encoding an instance
   * goes through it.
   */
  public static final ProtoAdapter<AppIdIndex> ADAPTER = new AppIdIndexAdapter();

  private static final long serialVersionUID = 0L;

  public static final Long DEFAULT_INDEX = 0L;

  /**
   * ApplicationId
   */
  public final String name;

  public final Long index;

  public AppIdIndex(String name, Long index) {
    this(name, index, ByteString.EMPTY);
  }

  /**
   * Unknown fields are the bytes of tags that were not recognised during decoding, and
   * ByteString.EMPTY, as the two-argument constructor passes, means there are none. Neither field
   * is checked for null here, unlike in the builder.
   */
  public AppIdIndex(String name, Long index, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.name = name;
    this.index = index;
  }

  @Override
  public AppIdIndexBuilder newBuilder() {
    AppIdIndexBuilder builder = new AppIdIndexBuilder().setName(name).setIndex(index);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AppIdIndex)) return false;
    AppIdIndex o = (AppIdIndex) other;
    return Internal.equals(unknownFields(), o.unknownFields())
        && Internal.equals(name, o.name)
        && Internal.equals(index, o.index);
  }

  @Override
  public int hashCode() {
    // The result is cached in the inherited hashCode field, where 0 means not computed yet; each
    // field is mixed in with multiplier 37, and a null field adds 0.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (name != null ? name.hashCode() : 0);
      result = result * 37 + (index != null ? index.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (name != null) builder.append(", name=").append(name);
    if (index != null) builder.append(", index=").append(index);
    // Every appended field starts with a comma and space, and replace swaps the first two
    // characters for the label; e.g. name a and index 3 give AppIdIndexProperties{name=a,
    // index=3}.
    return builder.replace(0, 2, "AppIdIndexProperties{").append('}').toString();
  }

  public static final class AppIdIndexBuilder extends Message.Builder<AppIdIndex, AppIdIndexBuilder> {
    public String name;

    public Long index;

    public AppIdIndexBuilder setName(String name) {
      this.name = name;
      return this;
    }

    public AppIdIndexBuilder setIndex(Long index) {
      this.index = index;
      return this;
    }

    /**
     * Both fields are required, so if either is null, build throws through
     * Internal.missingRequiredFields, naming the missing ones.
     */
    public AppIdIndex build() {
      if (name == null
          || index == null) {
        throw Internal.missingRequiredFields(name, "name", index, "index");
      }
      return new AppIdIndex(name, index, buildUnknownFields());
    }
  }

  static final class AppIdIndexAdapter extends ProtoAdapter<AppIdIndex> {
    AppIdIndexAdapter() {
      super(FieldEncoding.LENGTH_DELIMITED, AppIdIndex.class);
    }

    @Override
    public int encodedSize(AppIdIndex value) {
      return ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
          + ProtoAdapter.INT64.encodedSizeWithTag(2, value.index)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, AppIdIndex value) throws IOException {
      ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name);
      ProtoAdapter.INT64.encodeWithTag(writer, 2, value.index);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public AppIdIndex decode(ProtoReader reader) throws IOException {
      AppIdIndexBuilder builder = new AppIdIndexBuilder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message's bytes. Tags other than 1 and 2 are kept as
      // unknown fields with their wire encoding, so encode can write them back.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.setName(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.setIndex(ProtoAdapter.INT64.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }
  }
}
