/*
 * Concrete restart-started value plus a Gson adapter that writes it as an object with a single
 * type member and reads it back.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_RestartStarted extends AbstractRestartStarted {

  AutoValue_RestartStarted(
      RestartType type) {
    super(type);
  }

  public static final class RestartStartedTypeAdapter extends TypeAdapter<RestartStarted> {

    private final TypeAdapter<RestartType> typeAdapter;
    /**
     * Never reassigned, so type defaults to null when the member is absent or JSON null.
     */
    private RestartType type = null;

    public RestartStartedTypeAdapter(Gson gson) {
      this.typeAdapter = gson.getAdapter(RestartType.class);
    }

    @Override
    public void write(JsonWriter out, RestartStarted value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      out.beginObject();
      out.name("type");
      typeAdapter.write(out, value.type());
      out.endObject();
    }

    @Override
    public RestartStarted read(JsonReader in) throws IOException {
      // A bare JSON null reads as a null RestartStarted.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      in.beginObject();
      RestartType type = this.type;
      while (in.hasNext()) {
        String _name = in.nextName();
        // Null members here, and unknown members below, are consumed without changing type.
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          continue;
        }
        switch (_name) {
          case "type": {
            type = this.typeAdapter.read(in);
            break;
          }
          default: {
            in.skipValue();
          }
        }
      }
      in.endObject();
      // The superclass constructor rejects null, so reading {} or {"type":null} throws
      // NullPointerException instead of returning a value.
      return new AutoValue_RestartStarted(
          type);
    }
  }
}
