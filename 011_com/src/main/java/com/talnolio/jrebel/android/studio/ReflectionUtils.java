/*
 * Probes at runtime for classes, methods and fields by name, and answers false instead of throwing
 * when the named class cannot be loaded. Class.forName also initializes the class, so a probe may
 * run its static initializers; errors other than ClassNotFoundException still propagate.
 */
package com.talnolio.jrebel.android.studio;

import com.google.common.base.Objects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class ReflectionUtils {

  public static boolean classExists(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Checks only methods declared by the class itself, with any signature, so inherited methods are
   * not found.
   */
  public static boolean hasMethodNamed(String targetClassName, String methodName) {
    try {
      Method[] methods = Class.forName(targetClassName).getDeclaredMethods();
      for (Method m : methods) {
        if (methodName.equals(m.getName())) {
          return true;
        }
      }
    } catch (ClassNotFoundException e) {
    }

    return false;
  }

  /**
   * Parameter types must match exactly; a missing class and a missing method both give false.
   */
  public static boolean isNonStaticMethod(String definingClassName, String methodName, Class<?>... parameterTypes) {
    try {
      Method method = Class.forName(definingClassName).getDeclaredMethod(methodName, parameterTypes);

      return (method.getModifiers() & Modifier.STATIC) == 0;
    } catch (ClassNotFoundException e) {
      return false;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /**
   * Matches the name, the return type loaded from its class name, and the parameter classes in
   * order; a subtype parameter does not match.
   */
  public static boolean hasMethod(String definingClassName, String returnTypeName, String methodName, Class<?>... parameterTypes) {
    try {
      Class<?> clazz = Class.forName(definingClassName);
      for (Method m : clazz.getDeclaredMethods()) {
        if (methodName.equals(m.getName())
            && Objects.equal(m.getReturnType(), Class.forName(returnTypeName))
            && Arrays.equals(m.getParameterTypes(), parameterTypes)) {
          return true;
        }
      }
    } catch (ClassNotFoundException e) {
    }

    return false;
  }

  public static boolean hasField(String definingClassName, String name, String typeName) {
    try {
      Class<?> clazz = Class.forName(definingClassName);
      for (Field f : clazz.getDeclaredFields()) {
        if (Objects.equal(f.getName(), name)
            && Objects.equal(f.getType().getName(), typeName)) {
          return true;
        }
      }
    } catch (ClassNotFoundException e) {
    }

    return false;
  }

}
