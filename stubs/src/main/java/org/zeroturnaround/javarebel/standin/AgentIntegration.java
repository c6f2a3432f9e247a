/*
 * Stand-in for the JRebel agent's core: keeps what plug-ins register (processors, listeners, cache cleaners, watched
 * directories) and does the agent's part with them. Agent hands it the JVM's Instrumentation; without it, classes
 * are neither patched as they load nor reloaded. With it, every rebel.check_interval ms it tells the class load
 * listeners of the classes defined since and reloads the classes whose class files changed. Watched directories are
 * polled, or with -Didea.filewatcher.executable.path=FSNOTIFIER handed to 038's FileWatcher over that program.
 */
package org.zeroturnaround.javarebel.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.ResourceIntegration;
import org.zeroturnaround.javarebel.Statistics;

public class AgentIntegration implements Integration, Reloader, ResourceIntegration, RequestIntegration, Statistics {

  public static final AgentIntegration INSTANCE = new AgentIntegration();

  private static final Logger log = LoggerFactory.getLogger("Agent");

  private volatile Instrumentation inst;
  private final List<Registration> processors = new CopyOnWriteArrayList<Registration>();
  private final List<CacheCleaner> cacheCleaners = new CopyOnWriteArrayList<CacheCleaner>();
  private final List<ClassEventListener> reloadListeners = new CopyOnWriteArrayList<ClassEventListener>();
  private final List<ClassEventListener> loadListeners = new CopyOnWriteArrayList<ClassEventListener>();
  private final List<RequestListener> requestListeners = new CopyOnWriteArrayList<RequestListener>();
  private final Map<ClassLoader, ClassResourceSource> loaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, List<ClassLoaderDestructionListener>>());
  /** When each class was last (re)defined, by loader and name. */
  private final Map<ClassLoader, Map<String, Long>> definedAt = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Long>>());
  /** The classes defined since the class load listeners were last told, by loader and name. */
  private final Map<ClassLoader, Set<String>> loaded = new WeakHashMap<ClassLoader, Set<String>>();
  /** The directories each listener watches (one listener may watch several). */
  private final Map<FileEventListener, List<DirPoll>> fileListeners = new HashMap<FileEventListener, List<DirPoll>>();
  private static Method findLoadedClass;
  private Thread poller;
  private FileSystemMonitor monitor;
  private volatile long firstReload;

  void setInstrumentation(Instrumentation inst) {
    this.inst = inst;
    startPoller();
  }

  // Integration

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, new String[] { className }, processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, classNames, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(cl, new String[] { className }, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    processors.add(new Registration(cl, new HashSet<String>(Arrays.asList(classNames)), processor));
  }

  public void removeIntegrationProcessor(ClassBytecodeProcessor processor) {
    for (Registration r : processors) {
      if (r.processor == processor) processors.remove(r);
    }
  }

  /** Runs the registered processors on a class's bytecode. */
  byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    for (Registration r : processors) {
      if (r.classNames.contains(className) && isSameOrChild(r.loader, cl)) {
        try {
          byte[] result = r.processor.process(cl, className, bytecode);
          if (result != null) bytecode = result;
        } catch (Throwable e) {
          log.error("Processor {} failed on {}", r.processor, className, e);
        }
      }
    }
    if (cl != null && definedAt(cl).put(className, System.currentTimeMillis()) == null) {
      synchronized (loaded) {
        loaded.computeIfAbsent(cl, l -> new HashSet<String>()).add(className);
      }
    }
    return bytecode;
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) {
    Class<?> defined = findLoadedClass(cl, className);
    if (defined != null && defined.getClassLoader() == cl) {
      redefineReloadableClass(defined, bytecode);
      return defined;
    }
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      return (Class<?>) define.invoke(cl, className, bytecode, 0, bytecode.length, pd);
    } catch (Exception e) {
      throw new IllegalStateException("Can't define " + className, e);
    }
  }

  public boolean redefineReloadableClass(Class<?> klass, byte[] bytecode) {
    if (inst == null) return false;
    try {
      inst.redefineClasses(new ClassDefinition(klass, bytecode));
    } catch (Exception | LinkageError e) { // a class file caught half-written: the poll tries it again at its next check
      log.error("Redefining {} failed", klass.getName(), e);
      return false;
    }
    if (firstReload == 0) firstReload = System.currentTimeMillis();
    for (CacheCleaner cleaner : cacheCleaners) {
      cleaner.jrClearCache();
    }
    fire(reloadListeners, ClassEventListener.EVENT_RELOADED, klass);
    return true;
  }

  public void registerClassLoader(ClassLoader cl, ClassResourceSource crs) {
    loaders.put(cl, crs);
  }

  public void addCacheCleaner(CacheCleaner cleaner) {
    cacheCleaners.add(cleaner);
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    synchronized (destructionListeners) {
      List<ClassLoaderDestructionListener> list = destructionListeners.get(cl);
      if (list == null) destructionListeners.put(cl, list = new CopyOnWriteArrayList<ClassLoaderDestructionListener>());
      list.add(listener);
    }
  }

  // Reloader

  public boolean isReloadableClass(Class<?> klass) {
    return classFile(klass) != null;
  }

  public boolean checkAndReload(Class<?> klass) {
    fireLoaded();
    return reloadIfChanged(klass);
  }

  /** Redefines the class from its class file when that changed since the class was (re)defined. */
  private synchronized boolean reloadIfChanged(Class<?> klass) {
    File file = classFile(klass);
    if (file == null) return false;
    Long at = definedAt(klass.getClassLoader()).get(klass.getName());
    long modified = file.lastModified();
    if (at == null || modified <= at) return false;
    try (InputStream in = file.toURI().toURL().openStream()) {
      boolean reloaded = redefineReloadableClass(klass, in.readAllBytes());
      definedAt(klass.getClassLoader()).put(klass.getName(), reloaded ? modified : at); // failed: the time from before the attempt, which process dated
      return reloaded;
    } catch (IOException e) {
      log.error("Reading {} failed", file, e);
      return false;
    }
  }

  public void addClassReloadListener(ClassEventListener listener) {
    reloadListeners.add(listener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    reloadListeners.remove(listener);
  }

  public void addClassLoadListener(ClassEventListener listener) {
    loadListeners.add(listener);
  }

  public void removeClassLoadListener(ClassEventListener listener) {
    loadListeners.remove(listener);
  }

  // ResourceIntegration: directories are polled every rebel.check_interval ms

  public boolean isEnabled() {
    return true;
  }

  public synchronized boolean addFileListener(File dir, FileEventListener listener) {
    if (dir == null || !dir.isDirectory()) return false;
    String fsnotifier = System.getProperty("idea.filewatcher.executable.path");
    if (fsnotifier != null) {
      fileSystemMonitor(fsnotifier).register(dir, listener);
      return true;
    }
    fileListeners.computeIfAbsent(listener, l -> new CopyOnWriteArrayList<DirPoll>()).add(new DirPoll(dir, listener.isRecursive()));
    startPoller();
    return true;
  }

  public synchronized void removeFileListener(FileEventListener listener) {
    fileListeners.remove(listener);
    if (monitor != null) monitor.unregister(listener);
  }

  /** 038's FileWatcher (the agent's file system monitor over IntelliJ's fsnotifier), started once. */
  private FileSystemMonitor fileSystemMonitor(String fsnotifier) {
    if (monitor == null) {
      try {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class<?> fsEventListener = Class.forName("com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FSEventListener", true, cl);
        Object noEvents = Proxy.newProxyInstance(cl, new Class<?>[] { fsEventListener }, (proxy, method, args) -> null);
        Object watcher = Class.forName("org.zeroturnaround.jrebel.intellij.FileWatcher", true, cl).getConstructor(fsEventListener).newInstance(noEvents);
        watcher.getClass().getMethod("start", File.class).invoke(watcher, new File(fsnotifier));
        monitor = (FileSystemMonitor) watcher;
      } catch (Exception e) {
        throw new IllegalStateException("Can't start the file watcher " + fsnotifier, e);
      }
    }
    return monitor;
  }

  // Statistics

  public long getFirstSavedRedeploy() {
    return firstReload;
  }

  // RequestIntegration

  public void addRequestListener(RequestListener listener) {
    requestListeners.add(listener);
  }

  private synchronized void startPoller() {
    if (poller == null) {
      poller = new Thread(this::poll, "rebel-file-poller");
      poller.setDaemon(true);
      poller.start();
    }
  }

  private void poll() {
    while (true) {
      try {
        Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
      } catch (InterruptedException e) {
        return;
      }
      Map<FileEventListener, List<DirPoll>> polls;
      synchronized (this) {
        polls = new HashMap<FileEventListener, List<DirPoll>>(fileListeners);
      }
      for (Map.Entry<FileEventListener, List<DirPoll>> e : polls.entrySet()) {
        for (DirPoll poll : e.getValue()) {
          poll.poll(e.getKey());
        }
      }
      if (inst != null) {
        fireLoaded();
        reloadChanged();
      }
    }
  }

  /** Tells the class load listeners of the classes defined since (each once its loader holds it). */
  private void fireLoaded() {
    Map<ClassLoader, Set<String>> pending = new HashMap<ClassLoader, Set<String>>();
    synchronized (loaded) {
      for (Map.Entry<ClassLoader, Set<String>> e : loaded.entrySet()) {
        pending.put(e.getKey(), new HashSet<String>(e.getValue()));
      }
    }
    for (Map.Entry<ClassLoader, Set<String>> e : pending.entrySet()) {
      for (String name : e.getValue()) {
        Class<?> klass = findLoadedClass(e.getKey(), name);
        boolean first;
        synchronized (loaded) {
          first = klass != null && loaded.get(e.getKey()).remove(name);
        }
        if (first) fire(loadListeners, ClassEventListener.EVENT_LOADED, klass);
      }
    }
  }

  /** Reloads the classes whose class files changed since they were (re)defined. */
  private void reloadChanged() {
    List<ClassLoader> classLoaders;
    synchronized (definedAt) {
      classLoaders = new ArrayList<ClassLoader>(definedAt.keySet());
    }
    for (ClassLoader cl : classLoaders) {
      Map<String, Long> classes = definedAt(cl);
      List<String> names;
      synchronized (classes) {
        names = new ArrayList<String>(classes.keySet());
      }
      for (String name : names) {
        Class<?> klass = findLoadedClass(cl, name);
        if (klass != null) reloadIfChanged(klass);
      }
    }
  }

  private static Class<?> findLoadedClass(ClassLoader cl, String className) {
    try {
      if (findLoadedClass == null) {
        Method find = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        find.setAccessible(true);
        findLoadedClass = find;
      }
      return (Class<?>) findLoadedClass.invoke(cl, className);
    } catch (Exception e) {
      return null;
    }
  }

  private static void fire(List<ClassEventListener> listeners, int eventType, Class<?> klass) {
    List<ClassEventListener> sorted = new ArrayList<ClassEventListener>(listeners);
    sorted.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
    for (ClassEventListener l : sorted) {
      try {
        l.onClassEvent(eventType, klass);
      } catch (Throwable e) {
        log.error("Class event listener {} failed on {}", l, klass.getName(), e);
      }
    }
  }

  private Map<String, Long> definedAt(ClassLoader cl) {
    synchronized (definedAt) {
      Map<String, Long> map = definedAt.get(cl);
      if (map == null) definedAt.put(cl, map = Collections.synchronizedMap(new HashMap<String, Long>()));
      return map;
    }
  }

  /** The class file of a class loaded from a directory, else null. */
  private static File classFile(Class<?> klass) {
    CodeSource source = klass.getProtectionDomain().getCodeSource();
    URL url = source == null ? null : source.getLocation();
    if (url == null || !"file".equals(url.getProtocol())) return null;
    try {
      File file = new File(new File(url.toURI()), klass.getName().replace('.', '/') + ".class");
      return file.isFile() ? file : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static boolean isSameOrChild(ClassLoader parent, ClassLoader cl) {
    if (parent == null) return true;
    for (; cl != null; cl = cl.getParent()) {
      if (cl == parent) return true;
    }
    return false;
  }

  private static class Registration {
    final ClassLoader loader;
    final Set<String> classNames;
    final ClassBytecodeProcessor processor;

    Registration(ClassLoader loader, Set<String> classNames, ClassBytecodeProcessor processor) {
      this.loader = loader;
      this.classNames = classNames;
      this.processor = processor;
    }
  }

  /** The files under a watched directory as last seen, and the events since. */
  private static class DirPoll {
    final File dir;
    final boolean recursive;
    Map<File, Long> files;

    DirPoll(File dir, boolean recursive) {
      this.dir = dir;
      this.recursive = recursive;
      this.files = list();
    }

    void poll(FileEventListener listener) {
      if (!dir.isDirectory()) {
        listener.onFailure();
        return;
      }
      Map<File, Long> now = list();
      Map<File, Long> before = files;
      files = now;
      for (Map.Entry<File, Long> e : now.entrySet()) {
        Long old = before.remove(e.getKey());
        if (old == null) listener.onFileAdd(e.getKey());
        else if (!old.equals(e.getValue())) listener.onFileChange(e.getKey());
      }
      for (File removed : before.keySet()) {
        listener.onFileRemove(removed);
      }
    }

    private Map<File, Long> list() {
      Map<File, Long> result = new HashMap<File, Long>();
      list(dir, result);
      return result;
    }

    private void list(File d, Map<File, Long> result) {
      File[] children = d.listFiles();
      if (children == null) return;
      for (File f : children) {
        if (f.isDirectory()) {
          if (recursive) list(f, result);
        } else {
          result.put(f, f.lastModified());
        }
      }
    }
  }
}
