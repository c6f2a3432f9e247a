/*
 * Holds the reload state for one class loader: ProxyClassManager objects cached under the
 * normalized id of a class name, and class names whose reload waits for initialization.
 * getClassManager creates managers lazily through initClassManager. That method fetches class info
 * and can reinitialize an interface already listed as uninitialized before caching the manager.
 * The static checkReinitClass finds the runtime for a versioned class's loader and asks its
 * manager to reinitialize the class. Other helpers load or look up classes through the same
 * loader.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import com.talnolio.jrebel.android.ClassNameNormalizer;
import com.talnolio.jrebel.android.NameUtil;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.instrument.exceptions.NoSuchManagedMethodException;
import com.talnolio.jrebel.android.runtime.reflect.BasicReflectionUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionClassHelper;

import java.lang.reflect.Method;
import java.security.AllPermission;
import java.security.PermissionCollection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RebelRuntime {

  private static final Logger logger = LoggerFactory.getLogger(RebelRuntime.class);

  public static final NoSuchManagedMethodException NO_SUCH_METHOD = new NoSuchManagedMethodException();

  public static final String REBEL_LOCATOR_NAME = "com/talnolio/jrebel/gen/RebelLocator$$4323784";

  // ClassLoader.findLoadedClass made accessible, or null if that failed
  private static final Method findLoadedClassMethod;

  /**
   * Concurrent map with initial capacity 16 and concurrency level 4, so many threads can read it
   * without an outer lock.
   */
  private final Map<Integer, ProxyClassManager> proxyClassManagers = new ConcurrentHashMap<Integer, ProxyClassManager>(16, 0.75F, 4);

  /**
   * Keyed by the class name exactly as given, not by the normalized id used for the manager map.
   */
  private Map<String, UnInitializedReload> unInitializedReloads = new HashMap<String, UnInitializedReload>();

  private final ClassLoader classLoader;

  private final String classLoaderDescriptor;

  public static final PermissionCollection ALL_PERMISSIONS;
  /**
   * Builds a permission collection that holds AllPermission. Then makes
   * ClassLoader.findLoadedClass callable by reflection; if that fails the field stays null.
   */
  static
  {
    AllPermission allPermission;
    (ALL_PERMISSIONS = (allPermission = new AllPermission()).newPermissionCollection()).add(allPermission);
    Method method;
    try {
      (method = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class)).setAccessible(true);
    } catch (Exception ignored) {
      method = null;
    }
    findLoadedClassMethod = method;
  }

  public RebelRuntime(ClassLoader classLoader) {
    this.classLoader = classLoader;
    // The descriptor is computed once here and returned from then on.
    this.classLoaderDescriptor = NameUtil.describe(classLoader);
  }

  public final String getClassLoaderDescriptor() {
    return this.classLoaderDescriptor;
  }

  public final ClassLoader getClassLoader() {
    return this.classLoader;
  }

  public final ProxyClassManager getClassManager(String className) {
    ProxyClassManager manager;
    // An existing manager is returned directly; only a miss goes on to initClassManager.
    if ((manager = this.proxyClassManagers.get(ClassNameNormalizer.getInstance().getId(className))) == null) {
      manager = initClassManager(className);
    }
    return manager;
  }

  public final ProxyClassManager getClassManagerOrNull(String className) {
    return this.proxyClassManagers.get(ClassNameNormalizer.getInstance().getId(className));
  }

  public final ProxyClassManager initClassManager(String className) {
    ProxyClassManager manager;
    // Checked again so that a direct call to this public method also reuses a manager already
    // cached.
    if ((manager = this.proxyClassManagers.get(ClassNameNormalizer.getInstance().getId(className))) == null)
    {
      logger.trace("create a new ProxyClassManager for {}", className);
      RuntimeClassInfo classInfo;
      // Missing class info is only logged; the manager is still built, with a null classInfo.
      if ((classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(className)) == null)
        logger.trace("no class info found for {} when creating new proxy class manager", className);
      manager = new ProxyClassManager(this, className, classInfo);
      logger.trace("PCM created for {}", className);
      if (classInfo != null) {
        // Only interfaces already recorded through addUnInitializedClassName are reinitialized
        // when their manager is created.
        if ((classInfo.isInterface) && (isUnInitializedClassName(className))) {
          logger.trace("reinit class on uninitialized interface {}", className);
          manager.reinitClass();
        }
      }
      // Stored under the same normalized id that getClassManager and getClassManagerOrNull look
      // up.
      this.proxyClassManagers.put(ClassNameNormalizer.getInstance().getId(className), manager);
      if (classInfo != null) {
        logger.trace("mark class as initialized {}", className);
        classInfo.refreshVersionedName();
      }
    }
    return manager;
  }

  public final void addUnInitializedClassName(String className, UnInitializedReload reload) {
    this.unInitializedReloads.put(className, reload);
  }

  final boolean isUnInitializedClassName(String className) {
    return this.unInitializedReloads.containsKey(className);
  }

  final UnInitializedReload getUnInitializedReload(String className) {
    return this.unInitializedReloads.get(className);
  }

  public final void injectReloadChangeset(String className, ReloadChangeSet changeSet) {
    try {
      // Writes the change set into the static field __JR_CHECK_RELOADED__ of the class as this
      // loader loads it. If the class cannot be loaded, the failure is logged and nothing is set.
      BasicReflectionUtil.set(this.classLoader.loadClass(className), "__JR_CHECK_RELOADED__", changeSet);
      return;
    } catch (ClassNotFoundException ignored) {
      logger.trace("could not load proxy class " + className);
    }
  }

  public static void checkReinitClass(Class<?> versionedClass)
  {
    logger.trace("checking if class reinit is required for {}", versionedClass.getName());
    Class callerClass;
    // Skips re-init when the caller five frames up belongs to a class whose name contains $$A$ and
    // is running __rebel_clinit.
    if (((callerClass = ReflectionClassHelper.getCurrentCallerClassUnFiltered(versionedClass.getClassLoader(), 5)).getName().contains("$$A$")) && ("__rebel_clinit".equals(ReflectionClassHelper.getCurrentCallerMethodUnFiltered(versionedClass.getClassLoader(), 5))))
    {
      logger.trace("re-init should not be required");
      return;
    }
    RebelRuntime runtime;
    ProxyClassManager manager;
    // A loader with no registered runtime skips the reinit. Otherwise getClassManager creates the
    // manager if it is missing.
    if (((runtime = RebelClassLoaderUtil.getRebelRuntime(versionedClass.getClassLoader())) != null) && ((manager = runtime.getClassManager(versionedClass.getName())) != null))
    {
      logger.trace("found proxy class manager for versioned class {}", versionedClass.getName());
      manager.reinitClass();
    }
  }

  public final Class<?> loadProxyFromVersionedClass(Class<?> versionedClass)
  {
    // Maps the versioned name back to its original name through Conventions and loads that class
    // through this loader; returns null if it is not found.
    String originalName = Conventions.originalClassName(versionedClass.getName());
    try {
      return this.classLoader.loadClass(originalName);
    } catch (ClassNotFoundException ignored) {
    }
    return null;
  }

  public final Class<?> findLoadedClass(String className) {
    try {
      // Any failure gives null, including a NullPointerException when the reflective method could
      // not be set up. A class this loader has not loaded also gives null.
      return (Class)findLoadedClassMethod.invoke(getClassLoader(), new Object[] { className });
    } catch (Throwable ignored) {
    }
    return null;
  }
}
