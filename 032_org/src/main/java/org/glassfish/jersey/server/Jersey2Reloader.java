/*
 * Decides before each request whether Jersey 2 must be reconfigured, and if so reloads the
 * container and rebuilds its own snapshot of the configuration. The constructor builds a file
 * watcher and takes a first snapshot of the config and its registered classes. beforeRequest asks
 * isReloadRequired, which uses the watcher as a cheap gate before scanForChanges compares
 * reloaded, modelled and rescanned classes against that snapshot. After a reload, reinitialize
 * replaces config, registeredClasses and pathChangeChecker together; the fields are volatile so
 * request threads see the new values.
 */
package org.glassfish.jersey.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JaxRsAnnotationChecker;
import org.zeroturnaround.javarebel.jaxrs.JrRootApplication;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.util.RebelXmlUtil;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Checks for changes in Jersey configuration before requests and triggers its reconfiguration.
 */
public class Jersey2Reloader {
  private static final Logger log = LoggerFactory.getLogger("Jersey2");
  /**
   * Null when this Jersey version has no RuntimeConfig class; unwrapRuntimeConfig then never
   * matches, because getClass never returns null.
   */
  private static final Class<?> runtimeConfig = loadOrNull("org.glassfish.jersey.server.ResourceConfig$RuntimeConfig");
  
  /**
   * Consulted by forceReload; when it says to throttle, no scan is forced.
   */
  private final ReRunThrottler throttler = new ReRunThrottler();
  private final JrContainer container;
  private volatile Watcher fileMonitor = null;
  /**
   * Weak set of the classes this configuration uses. scanForChanges adds modelled classes to it in
   * place, and reinitialize replaces it. It starts empty, so a reloader with no container still
   * holds a usable set.
   */
  private volatile Set<Class<?>> registeredClasses = Collections.emptySet();
  private volatile JrResourceConfig config;
  private volatile JaxRsAnnotationChecker pathChangeChecker;

  /**
   * Never returns null. Any exception from the constructor is logged, with class and loader
   * details for a ClassCastException, and a NopReloader is returned instead. A ClassCastException
   * can come from the cast in reinitialize.
   */
  public static Jersey2Reloader createReloader(JrContainer container) {
    try {
      return new Jersey2Reloader(container);
    }
    catch (ClassCastException cnf) {
      log.warn("Jersey2Reloader creation failed with ClassCastException", cnf);
      logContainerClass(container);
    }
    catch (Exception e) {
      log.warn("Jersey2Reloader creation failed", e);
    }
    log.warnEcho("Jersey 2 reloading initialization failed. Reloading not enabled.");
    return new NopReloader(null);
  }
  
  private static void logContainerClass(JrContainer container) {
    if (container != null) {
      Class<? extends JrContainer> containerClazz = container.getClass();
      log.info("Container class is {} from {}", containerClazz.getName(), MiscUtil.identityToString(containerClazz.getClassLoader()));
      if (container.getConfiguration() != null) {
        Class<? extends ResourceConfig> configurationClazz = container.getConfiguration().getClass();
        log.info("Configuration class is {} from {}", configurationClazz.getName(), MiscUtil.identityToString(configurationClazz.getClassLoader()));
      }
    }
  }
  
  public Jersey2Reloader(JrContainer container) {
    this.container = container;
    // NopReloader passes null, so nothing is watched or snapshotted and config stays null; its
    // overridden beforeRequest never reads them.
    if (container != null) {
      fileMonitor = buildFileMonitor();
      reinitialize();
      pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
    }
    // The returned map is discarded; only the call's effect on the collector is used.
    ReloadedClassCollector.getReloadedClasses(this);
  }

  public void destroy() {
    // With the watcher cleared, isReloadRequired has no gate left, and every later call goes on to
    // scanForChanges.
    fileMonitor = null;
  }
  
  private Watcher buildFileMonitor() {
    List<Watcher> watchers = new ArrayList<Watcher>();
    // Directories come from the rebel.xml sources seen through the context class loader. Only when
    // there are none does it fall back to the container's real root path, and only if that path is
    // a directory, so the list may be empty.
    List<RebelSource> clSources = RebelXmlUtil.getRebelSources(MiscUtil.getContextClassLoader());
    if (clSources != null) {
      for (RebelSource source : clSources) {
        watchers.add(DirWatcher.make(source.getDir(), new RebelSourcePathFilter(source)));
      }
    }
    else { // check where resources are physically located
      String path = container.getRealPath("/");
      if (path != null) {
        File asFile = new File(path);
        if (asFile.isDirectory()) {
          watchers.add(DirWatcher.make(asFile, null));
        }
      }
    }
    log.info("Watch list for {}: {}", this, watchers);
    return MultiWatcher.make(watchers);
  }
  
  private void reinitialize() {
    // The cast throws ClassCastException when the configuration is not a JrResourceConfig. config
    // must be set before collectClasses runs, because collectClasses reads it.
    config = unwrapRuntimeConfig((JrResourceConfig) container.getConfiguration());
    registeredClasses = WeakUtil.createWeakHashSet(collectClasses());
    pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
  }

  private JrResourceConfig unwrapRuntimeConfig(JrResourceConfig config) {
    // Compares exact classes, so a subclass of RuntimeConfig is not unwrapped.
    if (config.getClass() == runtimeConfig) {
      return (JrResourceConfig) config.getJrApplication();
    }
    return config;
  }

  public void beforeRequest() {
    // The reload comes first so that reinitialize reads the container's configuration as it stands
    // after the reload.
    if (isReloadRequired()) {
      reloadConfiguration();
      reinitialize();
    }
  }
  
  private boolean isReloadRequired() {
    StopWatch sw = log.createStopWatch("Jersey2Reloader#isReloadRequired");
    try {
      // The scan is skipped only when no check is forced, a watcher exists and it reports no file
      // change.
      if (!forceReload() && (fileMonitor != null) && !fileMonitor.hasChanged()) {
        return false;
      }
      return scanForChanges();
    } finally {
      sw.stop();
    }
  }

  private boolean forceReload() {
    // A JrRootApplication is scanned on every request the throttler lets through, whether or not
    // any files changed.
    return config.getJrApplication() instanceof JrRootApplication
        && !throttler.shouldThrottle();
  }

  private void reloadConfiguration() {
    log.infoEcho("Reloading Jersey 2 configuration");
    StopWatch sw = LoggerFactory.getLogger("Jersey2").createStopWatch("Jersey2Reloader#jrReload");
    try {
      // exit runs in finally, so enter and exit stay paired even when jrReload throws.
      MonitorUtil.enter("JR_JERSEY2_RELOAD");
      container.jrReload();
    } finally {
      MonitorUtil.exit("JR_JERSEY2_RELOAD");
      sw.stop();
    }
  }

  /**
   * All four checks run even after one of them has set reloadRequired, so step 2's config.refresh
   * happens whenever the config class was reloaded. Example: a reloaded class that the checker
   * says can be skipped, plus one new class from rescan, still returns true through step 3.
   */
  private boolean scanForChanges() {
    log.info("Scanning for Jersey 2 configuration changes");
    
    boolean reloadRequired = false;

    // 0. Loaded classes reload check
    // Changes in classes can correspond with reload-required changes, or only with static state.
    Map<Class<?>, Collection<ClassEventListener.ChangeType>> reloadedSet = ReloadedClassCollector.getReloadedClasses(this);
    // Mutates the snapshot, so classes modelled since the last reinitialize count as registered
    // for both step 0 and step 3.
    registeredClasses.addAll(Jersey2Util.getModelledClasses()); // sub-resources that requests modelled since
    // Narrows the reloaded map in place, through its key view, to classes this configuration uses,
    // so reloads of unrelated classes are ignored.
    reloadedSet.keySet().retainAll(registeredClasses);
    if (!reloadedSet.isEmpty() && !pathChangeChecker.canBeSkipped(reloadedSet)) {
      log.info("Reload triggered by {}", reloadedSet);
      reloadRequired = true;
    }

    // 1. Resource configuration has changes
    Object app = config.getJrApplication();
    if ((app instanceof JrRootApplication) && ((JrRootApplication) app).jrHasResourceChanges()) {
      log.info("Reload triggered by " + MiscUtil.identityToString(app) + " application class");
      reloadRequired = true;
    }
    
    // 2. ResourceConfig class has been reloaded, so we demand reinitialization.
    if (reloadedSet.containsKey(config.getClass())) {
      log.info("Reload triggered by " + config.getClass() + " config class");
      config.refresh();
      reloadRequired = true;
    }
    
    // 3. New classes with resources have appeared
    Set<Class<?>> scanResult = new HashSet<Class<?>>(config.rescan());
    scanResult.removeAll(registeredClasses);
    if (!scanResult.isEmpty()) {
      log.info("Reload triggered by " + scanResult + " config rescan");
      reloadRequired = true;
    }
    return reloadRequired;
  }

  /**
   * Gathers the application chain, the declared classes, the classes of singleton instances and
   * the reflectively read registered classes. It then widens them with
   * ClassReflectionUtil.getClassHierarchies; reinitialize wraps the result in a weak set.
   */
  private Set<Class<?>> collectClasses() {
    Set<Class<?>> collected = new HashSet<Class<?>>();
    addApplicationClass(collected, config);
    collected.addAll(config.getClasses());
    for (Object singleton : config.getSingletons()) {
    	collected.add(singleton.getClass());
    }
    collected.addAll(getRegisteredClasses());
    return ClassReflectionUtil.getClassHierarchies(collected);
  }
  
  /**
   * Follows the wrapping chain, so a config that wraps an application adds both classes. Recursion
   * stops at a null or self-referencing application.
   */
  private void addApplicationClass(Set<Class<?>> collected, Object app) {
    collected.add(app.getClass());
    if (app instanceof JrResourceConfig) {
      Object wrapped = ((JrResourceConfig) app).getJrApplication();
      if (wrapped != null && wrapped != app) {
        addApplicationClass(collected, wrapped);
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  private Set<Class<?>> getRegisteredClasses() {
    try {
      // Any failure here is logged and yields an empty set, so collectClasses still succeeds.
      return (Set<Class<?>>) ReflectionUtil.invoke(config, "getRegisteredClasses");
    }
    catch (Exception e) {
      log.warn("ApplicationHandlerHelper#getRegisteredClasses", e);
      return Collections.emptySet();
    }
  }
  
  private static Class<?> loadOrNull(String name) {
    try {
      // A missing class leaves the constant null instead of failing class initialization.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
  
  /**
   * Built with a null container, so the constructor does no setup and both hooks do nothing.
   */
  private static class NopReloader extends Jersey2Reloader {
    public NopReloader(JrContainer container) {
      super(container);
    }
    @Override
    public void destroy() {
      // do nothing
    }
    @Override
    public void beforeRequest() {
      // do nothing
    }
  }
}
