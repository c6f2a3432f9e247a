package com.talnolio.jrebel.android.studio;

/**
 * Base of the adapters of whole settings objects: each of their values is a property of its own name.
 */
public abstract class PropertiesAdapter<T> extends TypeAdapter2<T> {

  public abstract Object read(PropertiesReader reader);

  public abstract void write(PropertiesWriter writer, Object value);

  @Override
  public void writeProperties(PropertiesWriter out, String basePropertyName, T value) {
    write(out, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T readProperties(PropertiesReader in, String basePropertyName) {
    return (T) read(in);
  }
}
