package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import java.io.Serializable;

/**
 * An annotation value as the service sends it, turned back into the value object in the app's class loader.
 */
public interface Deserializable extends Serializable {

  String toString(ClassLoader cl);

  Object deserialize(ClassLoader cl);
}
