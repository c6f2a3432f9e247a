/*
 * Defines a protobuf message holding a repeated list of name-to-index entries, encoded with Wire
 * as field 1. The instance holds its list through Internal.immutableCopyOf, so adding an entry
 * means taking toBuilder, setting a new list and building again. Decoding appends each field-1
 * message to the builder's list in the order read. Encoding writes the entries back in list order,
 * followed by any unknown fields.
 */
package com.talnolio.jrebel.android.studio;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class AppIdProperties extends Message<AppIdProperties, AppIdProperties.AppIdPropertiesBuilder> {

  public static final ProtoAdapter<AppIdProperties> ADAPTER = new AppIdPropertiesAdapter();

  private static final long serialVersionUID = 0L;

  /**
   * List of applicationIds and indexes.
   * Indexes should start from 0, 1, 2, 3, etc
   */
  public final List<AppIdIndex> entries;

  public AppIdProperties(List<AppIdIndex> entries) {
    this(entries, ByteString.EMPTY);
  }

  public AppIdProperties(List<AppIdIndex> entries, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // The list is stored through Internal.immutableCopyOf, so it cannot be changed through this
    // field.
    this.entries = Internal.immutableCopyOf("entries", entries);
  }

  @Override
  public AppIdPropertiesBuilder newBuilder() {
    return toBuilder();
  }

  /**
   * Internal.copyOf gives the builder its own mutable list, so adding to builder.entries leaves
   * this message untouched; unknown fields are carried over as well.
   */
  public AppIdPropertiesBuilder toBuilder() {
    AppIdPropertiesBuilder builder = new AppIdPropertiesBuilder();
    builder.entries = Internal.copyOf("entries", entries);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AppIdProperties)) return false;
    AppIdProperties o = (AppIdProperties) other;
    return Internal.equals(unknownFields(), o.unknownFields())
        && Internal.equals(entries, o.entries);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      // A null list adds 1 rather than 0, and the total is cached in the inherited field, where 0
      // means not computed.
      result = result * 37 + (entries != null ? entries.hashCode() : 1);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (entries != null) builder.append(", entries=").append(entries);
    return builder.replace(0, 2, "AppIdProperties{").append('}').toString();
  }

  public static final class AppIdPropertiesBuilder extends Message.Builder<AppIdProperties, AppIdPropertiesBuilder> {
    /**
     * Starts as an empty mutable list, so decode can append to it directly, and a build with no
     * entries yields an empty list.
     */
    public List<AppIdIndex> entries = Internal.newMutableList();

    /**
     * List of applicationIds and indexes.
     * Indexes should start from 0, 1, 2, 3, etc
     */
    public AppIdPropertiesBuilder setEntries(List<AppIdIndex> entries) {
      // Rejects a list containing a null element; the list itself is stored as given, and build
      // copies it.
      Internal.checkElementsNotNull(entries);
      this.entries = entries;
      return this;
    }

    public AppIdProperties build() {
      return new AppIdProperties(entries, buildUnknownFields());
    }
  }

  static final class AppIdPropertiesAdapter extends ProtoAdapter<AppIdProperties> {
    AppIdPropertiesAdapter() {
      super(FieldEncoding.LENGTH_DELIMITED, AppIdProperties.class);
    }

    @Override
    public int encodedSize(AppIdProperties value) {
      // The repeated adapter adds up the tagged size of every entry, each length-delimited under
      // tag 1; an empty list adds nothing.
      return AppIdIndex.ADAPTER.asRepeated().encodedSizeWithTag(1, value.entries)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, AppIdProperties value) throws IOException {
      if (value.entries != null) {
        AppIdIndex.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.entries);
      }
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public AppIdProperties decode(ProtoReader reader) throws IOException {
      AppIdPropertiesBuilder builder = new AppIdPropertiesBuilder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Field 1 may occur any number of times, and each occurrence is one entry decoded by the
          // AppIdIndex adapter, which throws if name or index is absent.
          case 1: builder.entries.add(AppIdIndex.ADAPTER.decode(reader)); break;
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
