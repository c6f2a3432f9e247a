package com.talnolio.jrebel.android.studio;

import com.google.common.base.Objects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runtime probes that report a missing class or member as false instead of throwing.
 */
public class ReflectionUtils {

  public static boolean classExists(String name) {
    try {
      // Class.forName initialises the class, so its static initialisers run as a side effect.
      // Errors other than ClassNotFoundException still propagate.
      Class.forName(name);
      return true;
    }
    catch (ClassNotFoundException ex) {
      return false;
    }
  }

  public static boolean methodExists(String className, String methodName, Class<?>... parameerTypes) {
    try {
      // getDeclaredMethod only sees methods declared by the class itself, of any visibility.
      // Inherited methods are not found, and the parameter types must match exactly.
      Class.forName(className).getDeclaredMethod(methodName, parameerTypes);
      return true;
    }
    catch (ClassNotFoundException e) {
      return false;
    }
    catch (NoSuchMethodException e) {
      return false;
    }
  }

  /**
   * @param className method class name
   * @param methodName method name
   * @param parameterTypes method parameter types
   * @return true if class + method are known and method is instance level
   */
  public static boolean isInstanceMethod(String className, String methodName, Class<?>... parameterTypes) {
    try {
      Method method = Class.forName(className).getDeclaredMethod(methodName, parameterTypes);
      return (method.getModifiers() & Modifier.STATIC) == 0;
    }
    catch (ClassNotFoundException e) {
      return false;
    }
    catch (NoSuchMethodException e) {
      return false;
    }
  }

  /**
   * Checks if field of given name and field type exists for the class (does not look in inner/higher classes).
   *
   * @param className class name to search for
   * @param fieldName name of the field
   * @param fieldTypeName type name
   * @return result
   */
  public static boolean fieldExists(String className, String fieldName, String fieldTypeName) {
    try {
      // The type name is compared with Class.getName, so an int array must be given as "[I" and a
      // nested class with '$'.
      for (Field field : Class.forName(className).getDeclaredFields()) {
        if (Objects.equal(field.getName(), fieldName)
            && Objects.equal(field.getType().getName(), fieldTypeName)) {
          return true;
        }
      }
      return false;
    }
    catch (ClassNotFoundException e) {
      return false;
    }
  }
}
