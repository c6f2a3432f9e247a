/*
 * Records that a reload happened and, once that is set, runs each class's manager reload check one
 * time. Classes already checked go into a synchronized weak map, so they can still be unloaded.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ReloadChangeSet {

  private Map<Class, Boolean> reloadedClasses = Collections.synchronizedMap(new WeakHashMap());
  private boolean reloaded = false;

  public final void setReloaded() {
    this.reloaded = true;
  }

  public final void checkReload(Class<?> paramClass) {
    // Before setReloaded is called this does nothing. Afterwards, a class already in the map is
    // skipped.
    if ((this.reloaded) && (!this.reloadedClasses.containsKey(paramClass))) {
      RebelRuntime localRebelRuntime = RebelClassLoaderUtil.getRebelRuntime(paramClass.getClassLoader());
      ProxyClassManager localProxyClassManager;
      (localProxyClassManager = localRebelRuntime.getClassManager(paramClass.getName())).checkReload();
      this.reloadedClasses.put(paramClass, Boolean.valueOf(true));
    }
  }
}
