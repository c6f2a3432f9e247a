package com.talnolio.jrebel.android.studio;

import java.io.IOException;

/**
 * Mapping of an applicationId to an index number.
 * Used to allocate a directory where to output files.
 */
public final class AppIdIndex extends Message<AppIdIndex, AppIdIndex.AppIdIndexBuilder> {

  public static final ProtoAdapter<AppIdIndex> ADAPTER = new AppIdIndexAdapter();

  private static final long serialVersionUID = 0L;

  public static final Long DEFAULT_INDEX = 0L;

  /**
   * ApplicationId
   */
  public final String name;

  public final Long index;

  public AppIdIndex(String name, Long index) {
    this(name, index, ByteString.b);
  }

  public AppIdIndex(String name, Long index, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.name = name;
    this.index = index;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AppIdIndex)) return false;
    AppIdIndex o = (AppIdIndex) other;
    return Internal.a(a(), o.a())
        && Internal.a(name, o.name)
        && Internal.a(index, o.index);
  }

  @Override
  public int hashCode() {
    int result = b;
    if (result == 0) {
      result = a().hashCode();
      result = result * 37 + (name != null ? name.hashCode() : 0);
      result = result * 37 + (index != null ? index.hashCode() : 0);
      b = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (name != null) builder.append(", name=").append(name);
    if (index != null) builder.append(", index=").append(index);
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

    public AppIdIndex build() {
      if (name == null
          || index == null) {
        throw Internal.a(name, "name", index, "index");
      }
      return new AppIdIndex(name, index, a());
    }
  }

  static final class AppIdIndexAdapter extends ProtoAdapter<AppIdIndex> {
    AppIdIndexAdapter() {
      super(FieldEncoding.LENGTH_DELIMITED, AppIdIndex.class);
    }

    @Override
    public int a(AppIdIndex value) {
      return ProtoAdapter.p.a(1, value.name)
          + ProtoAdapter.i.a(2, value.index)
          + value.a().f();
    }

    @Override
    public void a(ProtoWriter writer, AppIdIndex value) throws IOException {
      ProtoAdapter.p.a(writer, 1, value.name);
      ProtoAdapter.i.a(writer, 2, value.index);
      writer.a(value.a());
    }

    @Override
    public AppIdIndex a(ProtoReader reader) throws IOException {
      AppIdIndexBuilder builder = new AppIdIndexBuilder();
      long token = reader.a();
      for (int tag; (tag = reader.b()) != -1;) {
        switch (tag) {
          case 1: builder.setName(ProtoAdapter.p.a(reader)); break;
          case 2: builder.setIndex(ProtoAdapter.i.a(reader)); break;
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
