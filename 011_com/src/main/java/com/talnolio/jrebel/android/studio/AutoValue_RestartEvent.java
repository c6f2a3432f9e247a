/*
 * Concrete restart event plus a Gson adapter for it. At construction the adapter fetches one
 * adapter per part from the Gson instance. It delegates each of the four object members to the
 * matching adapter, writing them in a fixed order and accepting them in any order on read.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_RestartEvent extends AgentMetricsEventValue {

  AutoValue_RestartEvent(
      CommonBase common,
      RestartStarted restartStarted,
      RestartFinishedBase restartFinished,
      RestartFailedBase restartFailed) {
    super(common, restartStarted, restartFinished, restartFailed);
  }

  public static final class RestartEventTypeAdapter extends TypeAdapter<AgentMetricsBase> {

    private final TypeAdapter<CommonBase> commonAdapter;
    private final TypeAdapter<RestartStarted> restartStartedAdapter;
    private final TypeAdapter<RestartFinishedBase> restartFinishedAdapter;
    private final TypeAdapter<RestartFailedBase> restartFailedAdapter;
    /**
     * These fields are never reassigned, so each part defaults to null when its member is absent
     * or JSON null.
     */
    private CommonBase common = null;
    private RestartStarted restartStarted = null;
    private RestartFinishedBase restartFinished = null;
    private RestartFailedBase restartFailed = null;

    public RestartEventTypeAdapter(Gson gson) {
      this.commonAdapter = gson.getAdapter(CommonBase.class);
      this.restartStartedAdapter = gson.getAdapter(RestartStarted.class);
      this.restartFinishedAdapter = gson.getAdapter(RestartFinishedBase.class);
      this.restartFailedAdapter = gson.getAdapter(RestartFailedBase.class);
    }

    @Override
    public void write(JsonWriter out, AgentMetricsBase value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      // All four names are always written, even when a part is null; how a null part appears is
      // decided by that part's adapter.
      out.beginObject();
      out.name("common");
      commonAdapter.write(out, value.common());
      out.name("restartStarted");
      restartStartedAdapter.write(out, value.restartStarted());
      out.name("restartFinished");
      restartFinishedAdapter.write(out, value.restartFinished());
      out.name("restartFailed");
      restartFailedAdapter.write(out, value.restartFailed());
      out.endObject();
    }

    @Override
    public AgentMetricsBase read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      in.beginObject();
      // Locals start from the null defaults, so a partial object still builds; e.g.
      // {"common":{...},"restartFailed":{...}} yields an event with null restartStarted and
      // restartFinished.
      CommonBase common = this.common;
      RestartStarted restartStarted = this.restartStarted;
      RestartFinishedBase restartFinished = this.restartFinished;
      RestartFailedBase restartFailed = this.restartFailed;
      while (in.hasNext()) {
        String _name = in.nextName();
        // Explicit JSON nulls are consumed without calling a part adapter, so they leave the
        // default in place.
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          continue;
        }
        switch (_name) {
          case "common": {
            common = this.commonAdapter.read(in);
            break;
          }
          case "restartStarted": {
            restartStarted = this.restartStartedAdapter.read(in);
            break;
          }
          case "restartFinished": {
            restartFinished = this.restartFinishedAdapter.read(in);
            break;
          }
          case "restartFailed": {
            restartFailed = this.restartFailedAdapter.read(in);
            break;
          }
          default: {
            // Unknown member names have their whole value skipped, nested objects included, which
            // keeps the reader positioned at the next name.
            in.skipValue();
          }
        }
      }
      in.endObject();
      // No part is checked here; reading {} passes all four parts to the constructor as null.
      return new AutoValue_RestartEvent(
          common,
          restartStarted,
          restartFinished,
          restartFailed);
    }
  }
}
