package org.zeroturnaround.javarebel.jaxrs;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Remembers the JAX-RS annotations of classes, to tell whether a reload changed them.
 */
public class JaxRsAnnotationChecker {

  private final Map<Class<?>, String> annotations = new WeakHashMap<Class<?>, String>();

  public JaxRsAnnotationChecker(Set<Class<?>> classes) {
    for (Class<?> klass : classes) {
      annotations.put(klass, getJaxRsAnnotations(klass));
    }
  }

  /**
   * @return true when none of the reloaded classes changed its JAX-RS annotations
   */
  public synchronized boolean canBeSkipped(Map<Class<?>, Collection<ClassEventListener.ChangeType>> reloaded) {
    boolean skip = true;
    for (Class<?> klass : reloaded.keySet()) {
      String now = getJaxRsAnnotations(klass);
      if (!now.equals(annotations.put(klass, now))) {
        skip = false;
      }
    }
    return skip;
  }

  private static String getJaxRsAnnotations(Class<?> klass) {
    Set<String> result = new TreeSet<String>();
    add(result, "", klass.getDeclaredAnnotations());
    for (AccessibleObject member : klass.getDeclaredFields()) {
      add(result, member.toString(), member.getDeclaredAnnotations());
    }
    for (Method method : klass.getDeclaredMethods()) {
      add(result, method.toString(), method.getDeclaredAnnotations());
      for (Annotation[] parameter : method.getParameterAnnotations()) {
        add(result, method.toString(), parameter);
      }
    }
    return result.toString();
  }

  private static void add(Set<String> result, String member, Annotation[] annotations) {
    for (Annotation annotation : annotations) {
      if (annotation.annotationType().getName().matches("(javax|jakarta)\\.ws\\.rs\\..*")) {
        result.add(member + annotation);
      }
    }
  }
}
