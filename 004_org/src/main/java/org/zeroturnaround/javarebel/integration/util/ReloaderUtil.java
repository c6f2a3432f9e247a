package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {

  /**
   * Reloads each class whose class file has changed.
   */
  public static void checkAndReload(Collection<Class<?>> classes) {
    Reloader reloader = ReloaderFactory.getInstance();
    for (Class<?> klass : classes) {
      reloader.checkAndReload(klass);
    }
  }

  /**
   * @return the reloadable classes among the given classes and their superclasses and interfaces
   */
  public static Set<Class<?>> getReloadableClassHierarchies(Collection<Class<?>> classes) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Class<?> klass : ClassReflectionUtil.getClassHierarchies(classes)) {
      if (ReloaderFactory.getInstance().isReloadableClass(klass)) {
        result.add(klass);
      }
    }
    return result;
  }

  /**
   * @return whether the class has already been loaded by the loader or one of its parents (without loading it)
   */
  public static boolean isLoadedClass(ClassLoader cl, String className) {
    try {
      Method findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      findLoadedClass.setAccessible(true);
      for (; cl != null; cl = cl.getParent()) {
        if (findLoadedClass.invoke(cl, className) != null) {
          return true;
        }
      }
    } catch (Exception e) {
      // java.lang is not open to us
    }
    return false;
  }
}
