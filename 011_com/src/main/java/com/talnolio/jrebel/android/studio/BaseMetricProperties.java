package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a metrics event, by name; in JSON {"properties": {name: value, ...}}.
 */
final class BaseMetricProperties extends EventProperties {

  private final Map<String, PropertyValue2> properties;

  BaseMetricProperties(Map<String, PropertyValue2> properties) {
    this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
  }

  @Override
  public Map<String, PropertyValue2> getProperties() {
    return properties;
  }

  static final class Builder extends EventProperties.Builder {
    private Map<String, PropertyValue2> properties;

    @Override
    Builder setProperties(Map<String, PropertyValue2> properties) {
      this.properties = properties;
      return this;
    }

    @Override
    public EventProperties build() {
      return new BaseMetricProperties(properties);
    }
  }

  static final class GsonTypeAdapter extends TypeAdapter<EventProperties> {
    private final TypeAdapter<Map<String, PropertyValue2>> map;

    GsonTypeAdapter(Gson gson) {
      map = gson.getAdapter(new TypeToken<Map<String, PropertyValue2>>() { });
    }

    @Override
    public void write(JsonWriter out, EventProperties value) throws IOException {
      out.beginObject().name("properties");
      map.write(out, value.getProperties());
      out.endObject();
    }

    @Override
    public EventProperties read(JsonReader in) throws IOException {
      Map<String, PropertyValue2> properties = Collections.emptyMap();
      in.beginObject();
      while (in.hasNext()) {
        if ("properties".equals(in.nextName())) {
          properties = map.read(in);
        } else {
          in.skipValue();
        }
      }
      in.endObject();
      return new BaseMetricProperties(properties);
    }
  }
}
