package org.zeroturnaround.javarebel.reloadinfo;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Collects the classes reloaded since an owner last asked. The first call starts collecting for the owner; the
 * collection lives as long as the owner.
 */
public class ReloadedClassCollector {

  private static final Map<Object, Collector> collectors = Collections.synchronizedMap(new WeakHashMap<Object, Collector>());

  /**
   * @return the classes reloaded since the owner's last call, with what changed in them (not known in detail: all
   *         change types)
   */
  public static Map<Class<?>, Collection<ClassEventListener.ChangeType>> getReloadedClasses(Object owner) {
    Collector collector;
    synchronized (collectors) {
      collector = collectors.get(owner);
      if (collector == null) {
        collector = new Collector();
        collectors.put(owner, collector);
        ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(collector));
      }
    }
    return collector.takeAll();
  }

  private static class Collector implements ClassEventListener {
    private Map<Class<?>, Collection<ChangeType>> reloaded = new HashMap<Class<?>, Collection<ChangeType>>();

    public synchronized void onClassEvent(int eventType, Class<?> klass) {
      reloaded.put(klass, EnumSet.allOf(ChangeType.class));
    }

    public int priority() {
      return PRIORITY_CORE;
    }

    synchronized Map<Class<?>, Collection<ChangeType>> takeAll() {
      Map<Class<?>, Collection<ChangeType>> result = reloaded;
      reloaded = new HashMap<Class<?>, Collection<ChangeType>>();
      return result;
    }
  }
}
