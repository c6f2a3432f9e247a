package com.talnolio.jrebel.android.runtime.classinfo;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.RuntimeClassUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicClassInfoFactory;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicProxyReloader;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadListenerManager;

import java.lang.reflect.Proxy;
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
      if (info == null && Proxy.isProxyClass(clss)) {
        Class<Proxy> clzz = (Class<Proxy>) clss;
        info = createProxyClassInfo(clzz, 0);

        // keep only the supertypes that have class info of their own
        Set<Class<?>> hierarchy = new LinkedHashSet<Class<?>>(RuntimeClassUtil.getSuperFirstHierarchy(clss));
        hierarchy.remove(clss);
        Iterator<Class<?>> it = hierarchy.iterator();
        while (it.hasNext()) {
          if (resolveClassInfo(it.next()) == null) {
            it.remove();
          }
        }
        ReloadListenerManager.addListener(hierarchy, new DynamicProxyReloader(clzz));
      }
    }
    return info;
  }

  public final RuntimeClassInfo createProxyClassInfo(final Class<Proxy> proxy, int version) {
    RuntimeClassInfo info = DynamicClassInfoFactory.newInfo(proxy, this, version);
    classInfos.put(proxy.getName(), info);
    return info;
  }
}
