package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import java.io.Serializable;
import java.util.Map;

/**
 * The default values of an annotation type's members.
 */
public class AnnotationClassInfo implements Serializable {

  private final Map<String, Value> def;

  public AnnotationClassInfo(Map<String, Value> defaultValues) {
    this.def = defaultValues;
  }

  public Value getDefaultValue(String name) {
    return def.get(name);
  }
}
