package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A metrics event; in JSON {"name": ..., "type": ..., "properties": ...}.
 */
final class MetricsEventValue extends Event2 {

  private final String name;
  private final EventType type;
  private final EventProperties properties;

  MetricsEventValue(String name, EventType type, EventProperties properties) {
    this.name = name;
    this.type = type;
    this.properties = properties;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public EventType getType() {
    return type;
  }

  @Override
  public EventProperties getProperties() {
    return properties;
  }

  static final class GsonTypeAdapter extends TypeAdapter<Event2> {
    private final TypeAdapter<EventType> types;
    private final TypeAdapter<EventProperties> props;

    GsonTypeAdapter(Gson gson) {
      types = gson.getAdapter(EventType.class);
      props = gson.getAdapter(EventProperties.class);
    }

    @Override
    public void write(JsonWriter out, Event2 value) throws IOException {
      out.beginObject().name("name").value(value.getName()).name("type");
      types.write(out, value.getType());
      out.name("properties");
      props.write(out, value.getProperties());
      out.endObject();
    }

    @Override
    public Event2 read(JsonReader in) throws IOException {
      String name = null;
      EventType type = null;
      EventProperties properties = null;
      in.beginObject();
      while (in.hasNext()) {
        String field = in.nextName();
        if ("name".equals(field)) {
          name = in.nextString();
        } else if ("type".equals(field)) {
          type = types.read(in);
        } else if ("properties".equals(field)) {
          properties = props.read(in);
        } else {
          in.skipValue();
        }
      }
      in.endObject();
      return new MetricsEventValue(name, type, properties);
    }
  }
}
