package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;

public class ClassNameMapper {

  /** "a/b/C" or "a/b/C.class" gives "a.b.C". */
  public static String toClassName(String name) {
    if (name.endsWith(".class")) {
      name = name.substring(0, name.length() - ".class".length());
    }
    return name.replace('/', '.');
  }

  /** The name the runtime keeps a class under ("a.b.C") for an internal name. */
  public static String mapClassName(String internalName) {
    return toClassName(internalName);
  }

  /** Whether the runtime has class info for the class. */
  public static boolean isMapped(String className) {
    return ClassInfoRegistryClient.getInstance().getClassInfo(className) != null;
  }

  /** The sum of the values that are set, or null when none is. */
  public static Long sum(Long[] values) {
    Long result = null;
    for (Long value : values) {
      if (value != null) {
        result = result == null ? value : result + value;
      }
    }
    return result;
  }
}
