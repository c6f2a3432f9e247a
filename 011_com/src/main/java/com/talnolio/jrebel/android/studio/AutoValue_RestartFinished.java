/*
 * Concrete restart-completion value holding the restart type, a blocked-by-service flag, an
 * oldClasses flag and a duration. A Gson adapter maps these to four named JSON members.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_RestartFinished extends RestartFinishedValue {

  AutoValue_RestartFinished(
      RestartType type,
      boolean blockedByService,
      boolean oldClasses,
      long duration) {
    super(type, blockedByService, oldClasses, duration);
  }

  public static final class RestartFinishedTypeAdapter extends TypeAdapter<RestartFinishedBase> {

    /**
     * blockedByService and oldClasses each get their own Boolean adapter field, although both come
     * from the same Gson lookup.
     */
    private final TypeAdapter<RestartType> typeAdapter;
    private final TypeAdapter<Boolean> blockedByServiceAdapter;
    private final TypeAdapter<Boolean> oldClassesAdapter;
    private final TypeAdapter<Long> durationAdapter;
    /**
     * Never reassigned, these are the values used when a member is missing or null: null type,
     * false flags and a duration of 0.
     */
    private RestartType type = null;
    private boolean blockedByService = false;
    private boolean oldClasses = false;
    private long duration = 0;

    public RestartFinishedTypeAdapter(Gson gson) {
      this.typeAdapter = gson.getAdapter(RestartType.class);
      this.blockedByServiceAdapter = gson.getAdapter(Boolean.class);
      this.oldClassesAdapter = gson.getAdapter(Boolean.class);
      this.durationAdapter = gson.getAdapter(Long.class);
    }

    @Override
    public void write(JsonWriter out, RestartFinishedBase value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      // Members are written in the order type, blockedByService, oldClasses, duration; read
      // accepts them in any order.
      out.beginObject();
      out.name("type");
      typeAdapter.write(out, value.type());
      out.name("blockedByService");
      blockedByServiceAdapter.write(out, value.blockedByService());
      out.name("oldClasses");
      oldClassesAdapter.write(out, value.oldClasses());
      out.name("duration");
      durationAdapter.write(out, value.duration());
      out.endObject();
    }

    @Override
    public RestartFinishedBase read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      in.beginObject();
      RestartType type = this.type;
      boolean blockedByService = this.blockedByService;
      boolean oldClasses = this.oldClasses;
      long duration = this.duration;
      while (in.hasNext()) {
        String _name = in.nextName();
        // Skipping JSON null before the switch keeps the Boolean and Long results from being
        // unboxed while null.
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          continue;
        }
        switch (_name) {
          case "type": {
            type = this.typeAdapter.read(in);
            break;
          }
          case "blockedByService": {
            blockedByService = this.blockedByServiceAdapter.read(in);
            break;
          }
          case "oldClasses": {
            // For {"type":"LaunchedFromDevice","oldClasses":true} the result has oldClasses true,
            // blockedByService false and duration 0.
            oldClasses = this.oldClassesAdapter.read(in);
            break;
          }
          case "duration": {
            duration = this.durationAdapter.read(in);
            break;
          }
          default: {
            // Unrecognised members are skipped whole, so additional fields in the JSON are
            // tolerated.
            in.skipValue();
          }
        }
      }
      in.endObject();
      // The type is passed on as read, so it is null when the JSON lacks it.
      return new AutoValue_RestartFinished(
          type,
          blockedByService,
          oldClasses,
          duration);
    }
  }
}
