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

  private final Map<Integer, ProxyClassManager> proxyClassManagers = new ConcurrentHashMap<Integer, ProxyClassManager>(16, 0.75F, 4);

  private Map<String, UnInitializedReload> unInitializedReloads = new HashMap<String, UnInitializedReload>();

  private final ClassLoader classLoader;

  private final String classLoaderDescriptor;

  public static final PermissionCollection ALL_PERMISSIONS;
  static
  {
    AllPermission localAllPermission;
    (ALL_PERMISSIONS = (localAllPermission = new AllPermission()).newPermissionCollection()).add(localAllPermission);
    Method localMethod;
    try {
      (localMethod = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class)).setAccessible(true);
    } catch (Exception localException) {
      localMethod = null;
    }
    findLoadedClassMethod = localMethod;
  }

  public RebelRuntime(ClassLoader paramClassLoader) {
    this.classLoader = paramClassLoader;
    this.classLoaderDescriptor = NameUtil.describe(paramClassLoader);
  }

  public final String getClassLoaderDescriptor() {
    return this.classLoaderDescriptor;
  }

  public final ClassLoader getClassLoader() {
    return this.classLoader;
  }

  public final ProxyClassManager getClassManager(String paramString) {
    ProxyClassManager localProxyClassManager;
    if ((localProxyClassManager = (ProxyClassManager)this.proxyClassManagers.get(ClassNameNormalizer.getInstance().getId(paramString))) == null) {
      localProxyClassManager = initClassManager(paramString);
    }
    return localProxyClassManager;
  }

  public final ProxyClassManager getClassManagerOrNull(String paramString) {
    return (ProxyClassManager)this.proxyClassManagers.get(ClassNameNormalizer.getInstance().getId(paramString));
  }

  public final ProxyClassManager initClassManager(String paramString) {
    ProxyClassManager localProxyClassManager;
    if ((localProxyClassManager = (ProxyClassManager)this.proxyClassManagers.get(ClassNameNormalizer.getInstance().getId(paramString))) == null)
    {
      logger.trace("create a new ProxyClassManager for {}", paramString);
      RuntimeClassInfo localClassInfo;
      if ((localClassInfo = ClassInfoRegistryClient.getInstance().getClassInfo(paramString)) == null)
        logger.trace("no class info found for {} when creating new proxy class manager", paramString);
      localProxyClassManager = new ProxyClassManager(this, paramString, localClassInfo);
      logger.trace("PCM created for {}", paramString);
      if (localClassInfo != null) {
        RuntimeClassInfo localRuntimeClassInfo = localClassInfo;
        if ((localClassInfo.isInterface) && (isUnInitializedClassName(paramString))) {
          logger.trace("reinit class on uninitialized interface {}", paramString);
          localProxyClassManager.reinitClass();
        }
      }
      this.proxyClassManagers.put(ClassNameNormalizer.getInstance().getId(paramString), localProxyClassManager);
      if (localClassInfo != null) {
        logger.trace("mark class as initialized {}", paramString);
        localClassInfo.refreshVersionedName();
      }
    }
    return localProxyClassManager;
  }

  public final void addUnInitializedClassName(String paramString, UnInitializedReload paramUnInitializedReload) {
    this.unInitializedReloads.put(paramString, paramUnInitializedReload);
  }

  final boolean isUnInitializedClassName(String paramString) {
    return this.unInitializedReloads.containsKey(paramString);
  }

  final UnInitializedReload getUnInitializedReload(String paramString) {
    return (UnInitializedReload)this.unInitializedReloads.get(paramString);
  }

  public final void injectReloadChangeset(String paramString, ReloadChangeSet paramReloadChangeSet) {
    try {
      BasicReflectionUtil.set(this.classLoader.loadClass(paramString), "__JR_CHECK_RELOADED__", paramReloadChangeSet);
      return;
    } catch (ClassNotFoundException localClassNotFoundException) {
      logger.trace("could not load proxy class " + paramString);
    }
  }

  public static void checkReinitClass(Class<?> paramClass)
  {
    logger.trace("checking if class reinit is required for {}", paramClass.getName());
    Class localClass;
    if (((localClass = ReflectionClassHelper.getCurrentCallerClassUnFiltered(paramClass.getClassLoader(), 5)).getName().contains("$$A$")) && ("__rebel_clinit".equals(ReflectionClassHelper.getCurrentCallerMethodUnFiltered(paramClass.getClassLoader(), 5))))
    {
      logger.trace("re-init should not be required");
      return;
    }
    RebelRuntime localRebelRuntime;
    ProxyClassManager localProxyClassManager;
    if (((localRebelRuntime = RebelClassLoaderUtil.getRebelRuntime(paramClass.getClassLoader())) != null) && ((localProxyClassManager = localRebelRuntime.getClassManager(paramClass.getName())) != null))
    {
      logger.trace("found proxy class manager for versioned class {}", paramClass.getName());
      localProxyClassManager.reinitClass();
    }
  }

  public final Class<?> loadProxyFromVersionedClass(Class<?> paramClass)
  {
    String originalName = Conventions.originalClassName(paramClass.getName());
    try {
      return this.classLoader.loadClass(originalName);
    } catch (ClassNotFoundException localClassNotFoundException) {
    }
    return null;
  }

  public final Class<?> findLoadedClass(String paramString) {
    try {
      return (Class)findLoadedClassMethod.invoke(getClassLoader(), new Object[] { paramString });
    } catch (Throwable localThrowable) {
    }
    return null;
  }
}
