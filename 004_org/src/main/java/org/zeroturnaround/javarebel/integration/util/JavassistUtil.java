/*
 * Javassist lookup helpers that turn NotFoundException, and in the has-methods also
 * RuntimeException, into false or null so callers can probe for optional classes, methods and
 * fields. They also provide a recursive interface check, a walk up the superclass chain for a
 * non-private method, and an ExprEditor that rewrites calls by method name.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public class JavassistUtil {

  /**
   * Has no body; calling it only makes the JVM load and initialize this class.
   */
  public static void init() {
  }

  /**
   * Checks only methods declared in ctClass itself, not inherited ones, and ignores parameter
   * types.
   */
  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    try {
      return ctClass.getDeclaredMethod(methodName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * cp.get(param) resolves every parameter class name; an unknown name raises NotFoundException
   * and the result is false.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String methodName, String[] param) {
    try {
      return ctClass.getDeclaredMethod(methodName, cp.get(param)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Also false when klazz itself cannot be found in the pool.
   */
  public static boolean hasDeclaredMethod(ClassPool cp, String klazz, String methodName, String[] param) {
    try {
      CtClass ctClass = cp.get(klazz);
      return ctClass.getDeclaredMethod(methodName, cp.get(param)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }


  /**
   * Uses a JVM descriptor such as "(Ljava/lang/String;)V"; unlike the hasDeclaredMethod variants,
   * Javassist's getMethod also finds methods declared in superclasses.
   */
  public static boolean hasdMethod(CtClass ctClass, String methodName, String methodDesc) {
    try {
      return ctClass.getMethod(methodName, methodDesc) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Tries names in order, e.g. ("a.New", "a.Old") with only a.Old present returns a.Old; null when
   * none resolve or no names are given.
   */
  public static CtClass getFirstExistingClass(ClassPool cp, String... classNames) {
    for (String className : classNames) {
      try {
        return cp.get(className);
      } catch (NotFoundException ignored) {
        continue; //  swallow, not found
      }
    }
    return null;
  }

  /**
   * Lets lookups be chained: a non-null first is returned as is, otherwise the lookup is tried and
   * any exception returns first, which is null.
   */
  public static CtMethod getFirstExistingMethod(CtMethod first, ClassPool cp, CtClass ctClass, String methodName, String... param) {
    if (first == null) {
      try {
        return ctClass.getDeclaredMethod(methodName, cp.get(param));
      } catch (Exception e) {
        return first;
      }
    } else {
      return first;
    }
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  /**
   * @return the method declared with that name (the first one, when overloaded), or null when there is none
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName) {
    try {
      return ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * @return the method declared with that name and parameter types, or null when there is none
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, Class<?>[] params) {
    // Class objects are converted to their names so the String[] overload can resolve them through
    // the class's own pool.
    String[] names = new String[params.length];
    for (int i = 0; i < params.length; i++) {
      names[i] = params[i].getName();
    }
    return getDeclaredMethod(ctClass, methodName, names);
  }

  /**
   * @return the method declared with that name and parameter types (class names), or null when there is none
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, String[] params) {
    try {
      return ctClass.getDeclaredMethod(methodName, ctClass.getClassPool().get(params));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * True only for fields declared in ctClass itself; inherited fields are not searched.
   */
  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Checks each direct interface and, recursively, its superinterfaces, then repeats for
   * superclasses, stopping before java.lang.Object; a type that cannot be resolved throws
   * NotFoundException.
   */
  public static boolean implementsInterface(CtClass ctClass, String ifaceName) throws NotFoundException {
    CtClass[] ifaces = ctClass.getInterfaces();
    for (CtClass iface : ifaces) {
      if (iface.getName().equals(ifaceName)) {
        return true;
      }
      if (implementsInterface(iface, ifaceName)) {
        return true;
      }
    }

    CtClass superclass = ctClass.getSuperclass();
    if (superclass != null && !superclass.getName().equals(Object.class.getName())) {
      return implementsInterface(superclass, ifaceName);
    }

    return false;
  }

  /**
   * Replaces every call whose method name matches, whatever its declaring class or signature, with
   * the given Javassist source statement.
   */
  public static class MethodCallReplaceEditor extends ExprEditor {

    private final String methodName;
    private final String replaceStatement;

    public MethodCallReplaceEditor(String methodName, String replaceStatement) {
      this.methodName = methodName;
      this.replaceStatement = replaceStatement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(replaceStatement);
      }
    }
  }


  /**
   * Walks up from ctClass; a private method by that name is skipped and the search goes on in the
   * superclass, e.g. private foo in the class and public foo in its parent gives true.
   */
  public static boolean isMethodVisible(CtClass ctClass, String name) throws NotFoundException {
    while (ctClass != null) {
      try {
        // Only one overload per class is examined when the name is overloaded.
        CtMethod declaredMethod = ctClass.getDeclaredMethod(name);
        int modifiers = declaredMethod.getModifiers();
        if (!Modifier.isPrivate(modifiers)) {
          return true;
        }
      } catch (NotFoundException nfe) {}

      ctClass = ctClass.getSuperclass();
    }

    return false;
  }

}
