/*
 * Concrete common-info value carrying a timestamp, plus a Gson adapter that writes it as a
 * one-field JSON object and reads it back.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_CommonInfo extends CommonPropsValue {

  AutoValue_CommonInfo(
      long timestamp) {
    super(timestamp);
  }

  public static final class CommonInfoTypeAdapter extends TypeAdapter<CommonBase> {

    private final TypeAdapter<Long> timestampAdapter;
    /**
     * Never reassigned, so it serves as the timestamp default of 0 when the JSON object lacks the
     * field or gives it as null.
     */
    private long timestamp = 0;

    public CommonInfoTypeAdapter(Gson gson) {
      this.timestampAdapter = gson.getAdapter(Long.class);
    }

    @Override
    public void write(JsonWriter out, CommonBase value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      out.beginObject();
      out.name("timestamp");
      timestampAdapter.write(out, value.timestamp());
      out.endObject();
    }

    @Override
    public CommonBase read(JsonReader in) throws IOException {
      // A top-level JSON null reads as a null CommonBase, mirroring write, which emits null for a
      // null value.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      in.beginObject();
      long timestamp = this.timestamp;
      while (in.hasNext()) {
        String _name = in.nextName();
        // A null member is consumed and ignored, leaving the default; unknown members are skipped,
        // so extra fields do not break reading.
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          continue;
        }
        switch (_name) {
          case "timestamp": {
            timestamp = this.timestampAdapter.read(in);
            break;
          }
          default: {
            in.skipValue();
          }
        }
      }
      in.endObject();
      return new AutoValue_CommonInfo(
          timestamp);
    }
  }
}
