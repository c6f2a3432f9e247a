/*
 * Describes one annotation as a type name plus a map from member name to Value, so it can be
 * stored as data and rebuilt later. deserialize hands the whole description to AnnotationFactory
 * with a class loader the caller supplies. toString(cl) renders the rebuilt annotation, and if
 * loading a class fails it falls back to the raw form.
 */
package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.annotation.AnnotationFactory;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationInfo implements Deserializable {

  private static final Logger logger = LoggerFactory.getLogger(AnnotationInfo.class);

  private final String name;
  /**
   * Calling setValue with an existing member name replaces the earlier value.
   */
  private final Map<String, Value> values = new HashMap<String, Value>();

  public static AnnotationInfo newInfo(String className) {
    // A null name stays null and is not passed through Type.
    return new AnnotationInfo(className == null ? null : Type.getType(className).getClassName());
  }

  private AnnotationInfo(String name) {
    this.name = name;
  }

  public String getClassName() {
    return name;
  }

  public Value getValue(String name) {
    return values.get(name);
  }

  public void setValue(String name, Value value) {
    values.put(name, value);
  }

  @Override
  public String toString() {
    return "@" + getClassName() + values;
  }

  public String toString(ClassLoader cl) {
    try {
      // Keeps the catch below legal; the factory can throw ClassNotFoundException without declaring it
      if (false) {
        throw (ClassNotFoundException) null;
      }
      return deserialize(cl).toString();
    } catch (ClassNotFoundException e) {
      logger.error("Failed to load {}", getClassName(), e);
      // The fallback text is "@" plus the name plus the map's own text, for example @x.Y{v=1}.
      return toString();
    }
  }

  public Object deserialize(ClassLoader cl) {
    return AnnotationFactory.newAnnotation(cl, this);
  }
}
