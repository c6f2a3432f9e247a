/*
 * Keeps a shared weak record of the resource classes Jersey has modelled, which Jersey2Reloader
 * reads through getModelledClasses. It also notifies injected reload listeners before and after a
 * container reload, and creates fresh ResourceConfig instances reflectively.
 */
package org.glassfish.jersey.server;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.glassfish.hk2.api.ServiceLocator;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public abstract class Jersey2Util {

  private static final Logger log = LoggerFactory.getLogger("Jersey2");
  /**
   * Weak, so entries drop out once a class becomes unreachable; synchronized, so adds from
   * concurrent modelling are serialized.
   */
  private static final Set<Class<?>> modelledClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());

  /**
   * Called by the resource model (ResourceCBP) for each class that Jersey models from its annotations.
   */
  public static void onResourceModelled(Class<?> resourceClass) {
    modelledClasses.add(resourceClass);
  }

  public static Set<Class<?>> getModelledClasses() {
    // Iterating a synchronized set requires holding its lock, so the copy is taken under it.
    // Callers get an independent strong set they may change.
    synchronized (modelledClasses) {
      return new HashSet<Class<?>>(modelledClasses);
    }
  }

  public static List<JrJerseyContainerReloadListener> onContainerReloading(
      ServiceLocator serviceLocator) {
    // Returns null without a locator. onContainerReloaded also returns early on a null locator, so
    // passing the same locator to both calls keeps the null list from being iterated.
    if (serviceLocator == null) {
      return null;
    }

    List<JrJerseyContainerReloadListener> reloadListeners = serviceLocator
        .getAllServices(JrJerseyContainerReloadListener.class, new Annotation[] {});
    for (JrJerseyContainerReloadListener service : reloadListeners) {
      service.onContainerReloading(serviceLocator);
    }
    return reloadListeners;
  }

  public static void onContainerReloaded(List<JrJerseyContainerReloadListener> reloadListeners,
      ServiceLocator serviceLocator) {
    if (serviceLocator == null) {
      return;
    }
    for (JrJerseyContainerReloadListener service : reloadListeners) {
      service.onContainerReloaded(serviceLocator);
    }
  }

  public static ResourceConfig createResourceConfigInstance(ResourceConfig old) {
    try {
      // Needs a no-argument constructor that reflection can invoke; otherwise the
      // ReflectiveOperationException is logged and null is returned.
      ResourceConfig newConfig = old.getClass()
          .getDeclaredConstructor().newInstance();
      log.info("Transferred state over from new instance of ResourceConfig '{}' to '{}'", newConfig, old);
      return newConfig;
    }
    catch (ReflectiveOperationException e) {
      log.error("Failed to create a reloadable instance of {}. Constructor reloading might not work",
          MiscUtil.identityToString(old.getClass()), e);
      return null;
    }
  }
  
}
