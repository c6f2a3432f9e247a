/*
 * Concrete restart-failure value holding the restart type, a blocked-by-service flag, a reason and
 * a duration. A Gson adapter writes these as four named JSON members and reads them back in any
 * order.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_RestartFailed extends RestartFailedValue {

  AutoValue_RestartFailed(
      RestartType type,
      boolean blockedByService,
      RestartReason reason,
      long duration) {
    super(type, blockedByService, reason, duration);
  }

  public static final class RestartFailedTypeAdapter extends TypeAdapter<RestartFailedBase> {

    /**
     * Each adapter comes from the Gson instance, so the enums and boxed values follow however that
     * Gson is configured.
     */
    private final TypeAdapter<RestartType> typeAdapter;
    private final TypeAdapter<Boolean> blockedByServiceAdapter;
    private final TypeAdapter<RestartReason> reasonAdapter;
    private final TypeAdapter<Long> durationAdapter;
    /**
     * Defaults used for absent or null members: null type and reason, false, and 0.
     */
    private RestartType type = null;
    private boolean blockedByService = false;
    private RestartReason reason = null;
    private long duration = 0;

    public RestartFailedTypeAdapter(Gson gson) {
      this.typeAdapter = gson.getAdapter(RestartType.class);
      this.blockedByServiceAdapter = gson.getAdapter(Boolean.class);
      this.reasonAdapter = gson.getAdapter(RestartReason.class);
      this.durationAdapter = gson.getAdapter(Long.class);
    }

    @Override
    public void write(JsonWriter out, RestartFailedBase value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      out.beginObject();
      out.name("type");
      typeAdapter.write(out, value.type());
      out.name("blockedByService");
      // The primitive boolean and long are boxed to Boolean and Long for their adapters.
      blockedByServiceAdapter.write(out, value.blockedByService());
      out.name("reason");
      reasonAdapter.write(out, value.reason());
      out.name("duration");
      durationAdapter.write(out, value.duration());
      out.endObject();
    }

    @Override
    public RestartFailedBase read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      in.beginObject();
      RestartType type = this.type;
      boolean blockedByService = this.blockedByService;
      RestartReason reason = this.reason;
      long duration = this.duration;
      while (in.hasNext()) {
        String _name = in.nextName();
        // A JSON null is consumed and skipped here, which also keeps the unboxing below from
        // meeting a null Boolean or Long.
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
            // The assignment unboxes the Boolean; e.g. {"blockedByService":true,"duration":1500}
            // gives true and 1500, with type and reason left null.
            blockedByService = this.blockedByServiceAdapter.read(in);
            break;
          }
          case "reason": {
            reason = this.reasonAdapter.read(in);
            break;
          }
          case "duration": {
            duration = this.durationAdapter.read(in);
            break;
          }
          default: {
            in.skipValue();
          }
        }
      }
      in.endObject();
      // Whatever type and reason remain, including null, are passed on here without a check.
      return new AutoValue_RestartFailed(
          type,
          blockedByService,
          reason,
          duration);
    }
  }
}
