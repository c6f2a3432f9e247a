/*
 * Holds the elements of an annotation array member as Value objects. It can rebuild them into a
 * typed Java array or render them as bracketed, comma-separated text.
 */
package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayValue implements Deserializable {

  private static final Logger logger = LoggerFactory.getLogger(ArrayValue.class);

  private final Value[] values;

  public ArrayValue(Value[] values) {
    this.values = values;
  }

  public String toString(ClassLoader cl) {
    StringBuilder type = new StringBuilder();
    type.append("[");
    for (int i = 0; i < values.length; i++) {
      type.append(values[i].toString(cl));
      if (i < values.length - 1) {
        type.append(", ");
      }
    }
    type.append("]");
    return type.toString();
  }

  public Object deserialize(ClassLoader cl) {
    // Stays null when there are no elements, so an empty list deserializes to null.
    Object array = null;
    for (int i = 0; i < values.length; i++) {
      Value v = values[i];
      Object field = v.deserialize(cl);
      logger.debug("Read {} {}", i, field);
      if (array == null) {
        // The component type comes from the first element's runtime class. Enum constants with
        // bodies are subclasses and annotation instances are proxies, so for those the declared
        // enum type or the annotation type is used instead.
        Class<?> componentType = field.getClass();
        if (field instanceof java.lang.Enum) {
          componentType = ((java.lang.Enum<?>) field).getDeclaringClass();
        } else if (field instanceof java.lang.annotation.Annotation) {
          componentType = ((java.lang.annotation.Annotation) field).annotationType();
        }
        array = Array.newInstance(componentType, values.length);
      }
      Array.set(array, i, field);
    }
    logger.debug("Returned {}", Arrays.toString((Object[]) array));
    return array;
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
