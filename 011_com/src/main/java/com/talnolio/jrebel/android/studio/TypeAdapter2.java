package com.talnolio.jrebel.android.studio;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Writes a value of type T as properties under a base name and reads it back.
 */
public abstract class TypeAdapter2<T> {

  public abstract void writeProperties(PropertiesWriter out, String basePropertyName, T value);

  public abstract T readProperties(PropertiesReader in, String basePropertyName);

  public final void write(PropertiesWriter out, String name, T value) {
    writeProperties(out, name, value);
  }

  public final T read(PropertiesReader in, String name) {
    return readProperties(in, name);
  }

  /**
   * Supplies the adapter of a type, or null when it does not know the type.
   */
  public interface Factory {
    TypeAdapter2<?> create(Type type, Set<? extends Annotation> annotations, Gson2 gson);
  }
}
