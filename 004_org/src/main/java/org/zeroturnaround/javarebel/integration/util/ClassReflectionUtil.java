package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {

  /**
   * @return the classes with all their superclasses and interfaces (java.lang.Object left out)
   */
  public static Set<Class<?>> getClassHierarchies(Collection<Class<?>> classes) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Class<?> klass : classes) {
      addHierarchy(klass, result);
    }
    return result;
  }

  private static void addHierarchy(Class<?> klass, Set<Class<?>> result) {
    if (klass == null || klass == Object.class || !result.add(klass)) {
      return;
    }
    addHierarchy(klass.getSuperclass(), result);
    for (Class<?> intf : klass.getInterfaces()) {
      addHierarchy(intf, result);
    }
  }
}
