/*
 * Wire protobuf message with two optional string fields, the user random id at tag 1 and the last
 * known phone at tag 2, plus any unknown fields kept as raw bytes. The nested adapter encodes the
 * fields that are present in tag order and decodes through the builder. Unrecognised tags
 * therefore survive a decode and re-encode round trip. Equality and the cached hash cover both
 * fields and the unknown bytes.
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
 * Serialized form of the global IDE configuration.
 */
public final class GlobalIdeConfProperties extends Message<GlobalIdeConfProperties, GlobalIdeConfProperties.Builder> {
  /**
   * Shared encoder and decoder; FileGlobalIdeConfStorage uses it to read the file, and encode()
   * goes through it when writing.
   */
  public static final ProtoAdapter<GlobalIdeConfProperties> ADAPTER = new GlobalIdeConfPropertiesAdapter();

  private static final long serialVersionUID = 0L;

  public final String userRandomId;
  public final String lastKnownPhone;

  public GlobalIdeConfProperties(String userRandomId, String lastKnownPhone) {
    // Empty unknown fields, so encoding yields only the tagged strings that are present.
    this(userRandomId, lastKnownPhone, ByteString.EMPTY);
  }

  public GlobalIdeConfProperties(String userRandomId, String lastKnownPhone, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.userRandomId = userRandomId;
    this.lastKnownPhone = lastKnownPhone;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.userRandomId = userRandomId;
    builder.lastKnownPhone = lastKnownPhone;
    // Copies the unknown fields as well, so a message rebuilt from this builder re-encodes them
    // unchanged.
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof GlobalIdeConfProperties)) {
      return false;
    }
    GlobalIdeConfProperties that = (GlobalIdeConfProperties) other;
    return Internal.equals(unknownFields(), that.unknownFields())
      && Internal.equals(userRandomId, that.userRandomId)
      && Internal.equals(lastKnownPhone, that.lastKnownPhone);
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed; the result is stored in the inherited field and reused. A hash
    // that really comes out as zero is recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (userRandomId != null ? userRandomId.hashCode() : 0);
      result = result * 37 + (lastKnownPhone != null ? lastKnownPhone.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (userRandomId != null) {
      builder.append(", userRandomId=").append(userRandomId);
    }
    if (lastKnownPhone != null) {
      builder.append(", lastKnownPhone=").append(lastKnownPhone);
    }
    // Each present field adds a ", name=value" part, and the leading comma and space are replaced
    // by the prefix. For example, only userRandomId "u" gives
    // GlobalIdeConfProperties{userRandomId=u}, and no fields gives GlobalIdeConfProperties{}.
    return builder.replace(0, 2, "GlobalIdeConfProperties{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<GlobalIdeConfProperties, Builder> {
    public String userRandomId;

    public String lastKnownPhone;

    public Builder setUserRandomId(String userRandomId) {
      this.userRandomId = userRandomId;
      return this;
    }

    public Builder setLastKnownPhone(String lastKnownPhone) {
      this.lastKnownPhone = lastKnownPhone;
      return this;
    }

    @Override
    public GlobalIdeConfProperties build() {
      return new GlobalIdeConfProperties(userRandomId, lastKnownPhone, buildUnknownFields());
    }
  }

  static final class GlobalIdeConfPropertiesAdapter extends ProtoAdapter<GlobalIdeConfProperties> {
    GlobalIdeConfPropertiesAdapter() {
      super(FieldEncoding.LENGTH_DELIMITED, GlobalIdeConfProperties.class);
    }

    @Override
    public int encodedSize(GlobalIdeConfProperties value) {
      // Null fields are omitted and add nothing; each present string adds its tag, its length
      // prefix and its UTF-8 bytes.
      return (value.userRandomId != null ? STRING.encodedSizeWithTag(1, value.userRandomId) : 0)
        + (value.lastKnownPhone != null ? STRING.encodedSizeWithTag(2, value.lastKnownPhone) : 0)
        + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, GlobalIdeConfProperties value) throws IOException {
      if (value.userRandomId != null) STRING.encodeWithTag(writer, 1, value.userRandomId);
      if (value.lastKnownPhone != null) STRING.encodeWithTag(writer, 2, value.lastKnownPhone);
      // Unknown fields are written last, after the known tags.
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public GlobalIdeConfProperties decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      int tag;
      // nextTag returns -1 at the end of the message opened by beginMessage; endMessage must
      // receive the same token.
      while ((tag = reader.nextTag()) != -1) {
        switch (tag) {
          case 1: builder.setUserRandomId(STRING.decode(reader)); break;
          case 2: builder.setLastKnownPhone(STRING.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            // Unrecognised tags are read according to their wire type and kept rather than
            // dropped.
            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }
  }
}
