/*
 * Calls methods and reads fields by name through reflection, picking the method by matching the
 * runtime argument values against parameter types across the class hierarchy. Both paths make
 * members accessible through setAccessible, which uses a privileged block when a security manager
 * is installed.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ReflectionUtil {

  public static Object invoke(Object target, String methodName, Object param1, Object param2, Object param3) {
    return invokeByArgs(target, methodName, param1, param2, param3);
  }

  public static Object invoke(Object target, String methodName, Object param1, Object param2) {
    return invokeByArgs(target, methodName, param1, param2);
  }

  public static Object invoke(Object target, String methodName, Object param1) {
    return invokeByArgs(target, methodName, param1);
  }

  public static Object invoke(Object target, String methodName) {
    return invokeByArgs(target, methodName);
  }

  /**
   * Every failure, including no or ambiguous match and an exception thrown by the called method,
   * is rethrown wrapped in a RuntimeException.
   */
  public static Object invokeByArgs(Object target, String methodName, Object... args) {
    try {
      Method method = findDeclaredMethod(target.getClass(), methodName, args);
      setAccessible(method);
      return method.invoke(target, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Subclasses are scanned before superclasses, so a superclass method with the same parameter
   * types as one already found counts as overridden and is skipped. Two distinct matches fail,
   * e.g. foo(String) and foo(Object) called with "x".
   */
  public static Method findDeclaredMethod(Class<?> klass, String methodName, Object... args) throws NoSuchMethodException {
    List<Method> result = new ArrayList<Method>();
    while (klass != null) {
      for (Method method : klass.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && acceptsParameters(method, args) && !isOverridden(result, method)) {
          result.add(method);
        }
      }
      klass = klass.getSuperclass();
    }

    if (result.size() > 1) {
      throw new NoSuchMethodException("ambiguous match: " + methodName);
    }
    if (result.isEmpty()) {
      throw new NoSuchMethodException("no such method: " + methodName);
    }
    return result.get(0);
  }

  private static boolean acceptsParameters(Method method, Object[] args) {
    Class<?>[] parameterTypes = method.getParameterTypes();
    if (parameterTypes.length != args.length) return false;
    for (int i = 0; i < parameterTypes.length; i++) {
      // A null argument matches any parameter type; primitives are boxed so an Integer argument
      // matches an int parameter.
      if (args[i] != null && !wrap(parameterTypes[i]).isInstance(args[i])) return false;
    }
    return true;
  }

  private static boolean isOverridden(List<Method> found, Method method) {
    for (Method m : found) {
      if (Arrays.equals(m.getParameterTypes(), method.getParameterTypes())) return true;
    }
    return false;
  }

  private static Class<?> wrap(Class<?> type) {
    if (type == Integer.TYPE) return Integer.class;
    if (type == Long.TYPE) return Long.class;
    if (type == Boolean.TYPE) return Boolean.class;
    if (type == Byte.TYPE) return Byte.class;
    if (type == Short.TYPE) return Short.class;
    if (type == Character.TYPE) return Character.class;
    if (type == Float.TYPE) return Float.class;
    if (type == Double.TYPE) return Double.class;
    return type;
  }

  /**
   * Returns the first field with that name found from the runtime class upward; null means not
   * found, a logged access error, or a field holding null.
   */
  public static Object getFieldValue(Object o, String field) {
    try {
      Class<?> k = o.getClass();
      while (k != null) {
        try {
          Field f = k.getDeclaredField(field);
          setAccessible(f);
          return f.get(o);
        } catch (NoSuchFieldException e) {
          k = k.getSuperclass();
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(o) + "." + field + " but got:" + e.getMessage(), e);
    }
    return null;
  }

  /**
   * @return the field declared in the class or a superclass, made accessible, or null when there is none
   */
  public static Field getDeclaredField(Class<?> klass, String name) {
    for (Class<?> k = klass; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        setAccessible(f);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  /**
   * With a security manager, doPrivileged makes the permission check use this class's protection
   * domain rather than every caller's.
   */
  public static void setAccessible(final AccessibleObject m) {
    if (System.getSecurityManager() == null) {
      m.setAccessible(true);
    } else {
      AccessController.doPrivileged(
        new PrivilegedAction<Object>() {
          public Object run() {
            m.setAccessible(true);
            return null;
          }
        });
    }
  }

}
