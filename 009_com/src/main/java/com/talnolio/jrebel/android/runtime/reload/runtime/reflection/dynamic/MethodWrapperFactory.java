/*
 * Produces MethodWrapper lists whose declaring class is a given class, either by copying existing
 * wrappers or by describing reflected Method objects.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

import com.talnolio.jrebel.android.ClassNameUtil;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class MethodWrapperFactory {

  /**
   * Copies every field except the declaring class, which becomes clazz's name, and the last two
   * fields, which become null.
   */
  public static List<MethodWrapper> createMethodWrapper(Class<?> clazz, List<MethodWrapper> wrappers) {
    final List<MethodWrapper> result = new ArrayList<MethodWrapper>();

    for (final MethodWrapper wrapper : wrappers) {
      result.add(new MethodWrapper(wrapper.getName(), wrapper.getReturnType(), wrapper.getArgumentTypes(),
              wrapper.getDesc(), wrapper.getExceptions(), wrapper.getAccess(), wrapper.isOriginal(), clazz.getName(),
              null,
              null
      ));
    }

    return result;
  }

  public static List<MethodWrapper> createPublicMethodWrappers(Class<?> clazz) {
    return createMethodWrappers(clazz, clazz.getMethods());
  }

  /**
   * Builds one wrapper per Method in array order, each marked original, with clazz as declaring
   * class rather than the method's own declaring class.
   */
  public static List<MethodWrapper> createMethodWrappers(Class<?> clazz, Method[] methods) {
    List<MethodWrapper> wrappers = new ArrayList<MethodWrapper>();

    for (final Method method : methods) {
      wrappers.add(new MethodWrapper(
              method.getName(),
              toTypeName(Type.getReturnType(method)),
              describeArgumentTypes(method),
              Type.getMethodDescriptor(method),
              getExceptionNames(method),
              method.getModifiers(),
              true,
              clazz.getName(),
              null,
              null
      ));
    }

    return wrappers;
  }

  private static String[] describeArgumentTypes(Method method) {
    // The argument types, in declaration order.
    Type[] types = Type.getArgumentTypes(method);
    String[] names = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      names[i] = toTypeName(types[i]);
    }
    return names;
  }

  /**
   * Example: an int descriptor "I" stays "I", while "Ljava/lang/String;" is longer than one
   * character and becomes the name from getClassName.
   */
  private static String toTypeName(Type type) {
    String desc = type.getDescriptor();

    // Reference types and void use the class name,
    // other primitives keep their one-character descriptor
    if (desc.length() > 1 || desc.equals("V")) {
      return type.getClassName();
    }

    return desc;
  }

  /**
   * Names follow the throws clause order and go through ClassNameUtil.normalize; a method with no
   * throws clause gives an empty array.
   */
  private static String[] getExceptionNames(Method method) {
    Class<?>[] parameterClasses = method.getExceptionTypes();
    String[] classNames = new String[parameterClasses.length];
    for (int i = 0; i < parameterClasses.length; i++) {
      classNames[i] = ClassNameUtil.normalize(parameterClasses[i].getName());
    }
    return classNames;
  }
}
