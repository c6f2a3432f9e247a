package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A metrics property value: its text and type; in JSON {"value": ..., "valueType": ...}.
 */
final class PropertyValueImpl extends PropertyValue2 {

  private final String value;
  private final ValueType valueType;

  PropertyValueImpl(String value, ValueType valueType) {
    this.value = value;
    this.valueType = valueType;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public ValueType getValueType() {
    return valueType;
  }

  static final class GsonTypeAdapter extends TypeAdapter<PropertyValue2> {
    GsonTypeAdapter(Gson gson) {
    }

    @Override
    public void write(JsonWriter out, PropertyValue2 value) throws IOException {
      out.beginObject().name("value").value(value.getValue()).name("valueType").value(value.getValueType().name()).endObject();
    }

    @Override
    public PropertyValue2 read(JsonReader in) throws IOException {
      String value = null;
      ValueType type = ValueType.STRING;
      in.beginObject();
      while (in.hasNext()) {
        String name = in.nextName();
        if ("value".equals(name)) {
          value = in.nextString();
        } else if ("valueType".equals(name)) {
          type = ValueType.valueOf(in.nextString());
        } else {
          in.skipValue();
        }
      }
      in.endObject();
      return new PropertyValueImpl(value, type);
    }
  }
}
