/*
 * Holds two static registries: Runnables keyed by class name, run when those classes reload, and
 * generic listeners run for every reload event. Generic listeners can be limited to chosen kinds
 * by wrapping them in KindListener. Registration and collection lock on the class; fireListeners
 * gathers the matching Runnables under that lock, then runs them outside it. A listener that
 * throws an Exception is logged, and the remaining listeners still run.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of user-defined reload listeners.
 */
public class ReloadListenerManager {

  private static final Logger log = LoggerFactory.getLogger(ReloadListenerManager.class);

  private static final Map<String, List<Runnable>> listenersByClass = new HashMap<String, List<Runnable>>();
  private static final List<ReloadListener> genericListeners = new ArrayList<ReloadListener>();

  /**
   * Listeners are keyed by Class.getName, so they match reloaded classes by name alone.
   */
  public static synchronized void addListener(final Collection<Class<?>> classes, final Runnable code) {
    log.debug("Adding {} for {}", code, classes);
    for (Class<?> clazz : classes) {
      addListenerForClass(clazz.getName(), code);
    }
  }

  private static synchronized void addListenerForClass(final String className, final Runnable code) {
    List<Runnable> codes = listenersByClass.get(className);
    if (codes == null) {
      codes = new ArrayList<Runnable>();
      listenersByClass.put(className, codes);
    }
    codes.add(code);
  }

  public static void addGenericListener(final Runnable code) {
    addGenericListener(new RunnableAdapter(code));
  }

  public static void addGenericListener(final Runnable code, ReloadKind... kinds) {
    addGenericListener(new RunnableAdapter(code), kinds);
  }

  /**
   * One KindListener is added per kind, so for CLASSES and ANDROID_RESOURCES a reload carrying
   * both kinds runs the code twice; with no kinds nothing is registered.
   */
  public static void addGenericListener(ReloadListener code, ReloadKind... kinds) {
    for (ReloadKind kind : kinds) {
      addGenericListener(new KindListener(kind, code));
    }
  }

  public static synchronized void addGenericListener(final ReloadListener code) {
    genericListeners.add(code);
  }

  private static synchronized Collection<Runnable> collectListeners(final Set<String> classes) {
    // The set merges a Runnable registered for several reloaded classes, so it runs once, in no
    // defined order.
    Collection<Runnable> listeners = new HashSet<Runnable>();
    for (String className : classes) {
      List<Runnable> classListeners = listenersByClass.get(className);
      if (classListeners != null) {
        listeners.addAll(classListeners);
      }
    }
    return listeners;
  }

  public static void fireListeners(Set<String> reloadedClassNames) {
    final Collection<Runnable> listeners = collectListeners(reloadedClassNames);
    for (final Runnable listener : listeners) {
      try {
        listener.run();
      }
      catch (Exception ex) {
        log.error("Failed to run listener.", ex);
      }
    }
  }

  public static void fireGenericListeners(final ReloadInfo info) {
    // Generic listeners run in registration order.
    for (final ReloadListener code : genericListeners) {
      try {
        code.run(info);
      }
      catch (Exception ex) {
        log.error("Failed to run generic listener.", ex);
      }
    }
  }
}
