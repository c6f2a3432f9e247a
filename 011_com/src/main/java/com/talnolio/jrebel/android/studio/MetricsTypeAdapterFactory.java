package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Reads and writes the metrics events that the service sends the IDE: events, their properties and values.
 */
class MetricsTypeAdapterFactory implements TypeAdapterFactory {

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    Class<? super T> raw = type.getRawType();
    if (Event2.class.isAssignableFrom(raw)) {
      return (TypeAdapter<T>) Event2.typeAdapter(gson);
    }
    if (EventProperties.class.isAssignableFrom(raw)) {
      return (TypeAdapter<T>) EventProperties.typeAdapter(gson);
    }
    if (PropertyValue2.class.isAssignableFrom(raw)) {
      return (TypeAdapter<T>) PropertyValue2.typeAdapter(gson);
    }
    return null;
  }
}
