package com.talnolio.jrebel.android.studio;

import java.io.IOException;
import java.util.List;

public final class AppIdProperties extends Message<AppIdProperties, AppIdProperties.AppIdPropertiesBuilder> {

  public static final ProtoAdapter<AppIdProperties> ADAPTER = new AppIdPropertiesAdapter();

  private static final long serialVersionUID = 0L;

  /**
   * List of applicationIds and indexes.
   * Indexes should start from 0, 1, 2, 3, etc
   */
  public final List<AppIdIndex> entries;

  public AppIdProperties(List<AppIdIndex> entries) {
    this(entries, ByteString.b);
  }

  public AppIdProperties(List<AppIdIndex> entries, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.entries = Internal.b("entries", entries);
  }

  public AppIdPropertiesBuilder toBuilder() {
    AppIdPropertiesBuilder builder = new AppIdPropertiesBuilder();
    builder.entries = Internal.a("entries", entries);
    builder.a(a());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AppIdProperties)) return false;
    AppIdProperties o = (AppIdProperties) other;
    return Internal.a(a(), o.a())
        && Internal.a(entries, o.entries);
  }

  @Override
  public int hashCode() {
    int result = b;
    if (result == 0) {
      result = a().hashCode();
      result = result * 37 + (entries != null ? entries.hashCode() : 1);
      b = result;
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
    public List<AppIdIndex> entries = Internal.a();

    /**
     * List of applicationIds and indexes.
     * Indexes should start from 0, 1, 2, 3, etc
     */
    public AppIdPropertiesBuilder setEntries(List<AppIdIndex> entries) {
      Internal.a(entries);
      this.entries = entries;
      return this;
    }

    public AppIdProperties build() {
      return new AppIdProperties(entries, a());
    }
  }

  static final class AppIdPropertiesAdapter extends ProtoAdapter<AppIdProperties> {
    AppIdPropertiesAdapter() {
      super(FieldEncoding.LENGTH_DELIMITED, AppIdProperties.class);
    }

    @Override
    public int a(AppIdProperties value) {
      return AppIdIndex.ADAPTER.a().a(1, value.entries)
          + value.a().f();
    }

    @Override
    public void a(ProtoWriter writer, AppIdProperties value) throws IOException {
      if (value.entries != null) {
        AppIdIndex.ADAPTER.a().a(writer, 1, value.entries);
      }
      writer.a(value.a());
    }

    @Override
    public AppIdProperties a(ProtoReader reader) throws IOException {
      AppIdPropertiesBuilder builder = new AppIdPropertiesBuilder();
      long token = reader.a();
      for (int tag; (tag = reader.b()) != -1;) {
        switch (tag) {
          case 1: builder.entries.add(AppIdIndex.ADAPTER.a(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.c();
            builder.a(tag, fieldEncoding, fieldEncoding.a().a(reader));
          }
        }
      }
      reader.a(token);
      return builder.build();
    }
  }
}
