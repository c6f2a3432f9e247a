package com.talnolio.jrebel.android.studio;

/**
 * Base of the adapters of whole settings objects: each of their values is a property of its own name.
 */
public abstract class TypeAdapterBase<T> extends TypeAdapter2<T> {

  public abstract Object readValue(PropertiesReader reader);

  public abstract void writeValue(PropertiesWriter writer, Object value);

  @Override
  public void writeProperties(PropertiesWriter out, String basePropertyName, T value) {
    writeValue(out, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T readProperties(PropertiesReader in, String basePropertyName) {
    return (T) readValue(in);
  }
}
