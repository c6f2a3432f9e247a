/*
 * Keeps one shared map from class name to RuntimeClassInfo, held by an eagerly created single
 * instance. Lookups read the map directly. resolveClassInfo also builds info on demand for
 * java.lang.reflect.Proxy classes and registers a DynamicProxyReloader on those of the proxy's
 * supertypes that resolve to info of their own. update loads the converted wrappers of a reload
 * into the map and hands each one to the class manager for that name, if there is one. It then
 * fires the per-class listeners, followed by a generic CLASSES listener.
 */
package com.talnolio.jrebel.android.runtime.classinfo;

import com.talnolio.jrebel.android.ClassNameNormalizer;
import com.talnolio.jrebel.android.runtime.json.classinfo.RuntimeClassInfoWrapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.ProxyClassManager;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelClassLoaderUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.RuntimeClassUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicClassInfoFactory;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicProxyReloader;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadInfo;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadKind;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadListenerManager;

import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ClassInfoRegistryClient {
  private static ClassInfoRegistryClient instance = new ClassInfoRegistryClient();

  public static ClassInfoRegistryClient getInstance() {
    return instance;
  }

  /**
   * Keys from Class-based lookups and proxy creation are Class.getName() results; update uses the
   * handler's wrapperCache keys as they stand.
   */
  private final Map<String, RuntimeClassInfo> classInfos = new HashMap<String, RuntimeClassInfo>();

  public final RuntimeClassInfo getClassInfo(String str) {
    return classInfos.get(str);
  }

  public final RuntimeClassInfo getClassInfo(final Class<?> clss) {
    return getClassInfo(clss.getName());
  }

  public final RuntimeClassInfo resolveClassInfo(final Class<?> clss) {
    RuntimeClassInfo info = getClassInfo(clss);
    if (info == null) {
      info = getClassInfo(clss);
      // A class that is neither registered nor a proxy yields null.
      if (info == null && Proxy.isProxyClass(clss)) {
        Class<Proxy> clzz = (Class<Proxy>) clss;
        // The proxy's info is stored in the map at version 0 before the supertypes are walked, so
        // a later lookup of the proxy finds it directly.
        info = createProxyClassInfo(clzz, 0);

        // keep only the supertypes that have class info of their own
        Set<Class<?>> hierarchy = new LinkedHashSet<Class<?>>(RuntimeClassUtil.getSuperFirstHierarchy(clss));
        // The proxy itself is dropped, so the listener only watches its supertypes.
        hierarchy.remove(clss);
        Iterator<Class<?>> it = hierarchy.iterator();
        while (it.hasNext()) {
          // This recursion may also create info for supertypes that are themselves proxies; any
          // supertype still without info is removed from the watched set.
          if (resolveClassInfo(it.next()) == null) {
            it.remove();
          }
        }
        // The reloader runs when any of the remaining supertypes is reported as reloaded.
        ReloadListenerManager.addListener(hierarchy, new DynamicProxyReloader(clzz));
      }
    }
    return info;
  }

  /**
   * Takes the class infos and tables of a reload (ReloadMetadata.getInfo()) for the app's class loader, hands them
   * to the class managers and runs the reload listeners.
   */
  public final void update(SharedClassInfoHandler handler, ClassLoader classLoader) {
    // The normalizer gets the handler's tables before any wrapper is converted or any listener
    // fires.
    ClassNameNormalizer.getInstance().update(handler);
    RebelRuntime runtime = RebelClassLoaderUtil.getRebelRuntime(classLoader);
    for (Map.Entry<String, RuntimeClassInfoWrapper> entry : handler.wrapperCache.entrySet()) {
      RuntimeClassInfo info = entry.getValue().toRuntimeInfo(classLoader);
      classInfos.put(entry.getKey(), info);
      // With no RebelRuntime for this loader, the info only goes into the map.
      ProxyClassManager manager = runtime == null ? null : runtime.getClassManagerOrNull(entry.getKey());
      if (manager != null) {
        manager.updateClassInfo(info);
      }
    }
    // Listeners run only after every wrapper of the batch has been stored and pushed to its
    // manager, so each one sees the whole update.
    ReloadListenerManager.fireListeners(handler.wrapperCache.keySet());
    ReloadListenerManager.fireGenericListeners(new ReloadInfo(EnumSet.of(ReloadKind.CLASSES)));
  }

  /**
   * Replaces any info already stored under the proxy's name.
   */
  public final RuntimeClassInfo createProxyClassInfo(final Class<Proxy> proxy, int version) {
    RuntimeClassInfo info = DynamicClassInfoFactory.newInfo(proxy, this, version);
    classInfos.put(proxy.getName(), info);
    return info;
  }
}
