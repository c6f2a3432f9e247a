/*
 * Stand-in for the JRebel agent's core: keeps what plug-ins register (processors, listeners, cache cleaners, watched
 * directories) and does the agent's part with them. Agent hands it the JVM's Instrumentation; without it, classes
 * are neither patched as they load nor reloaded.
 */
package org.zeroturnaround.javarebel.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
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
  /** The directories each listener watches (one listener may watch several). */
  private final Map<FileEventListener, List<DirPoll>> fileListeners = new HashMap<FileEventListener, List<DirPoll>>();
  private Thread poller;
  private volatile long firstReload;

  void setInstrumentation(Instrumentation inst) {
    this.inst = inst;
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
    if (cl != null) {
      definedAt(cl).put(className, System.currentTimeMillis());
    }
    return bytecode;
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) {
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
    } catch (Exception e) {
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
    File file = classFile(klass);
    if (file == null) return false;
    Long at = definedAt(klass.getClassLoader()).get(klass.getName());
    if (at == null || file.lastModified() <= at) return false;
    try (InputStream in = file.toURI().toURL().openStream()) {
      return redefineReloadableClass(klass, in.readAllBytes());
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
    fileListeners.computeIfAbsent(listener, l -> new CopyOnWriteArrayList<DirPoll>()).add(new DirPoll(dir, listener.isRecursive()));
    if (poller == null) {
      poller = new Thread(this::poll, "rebel-file-poller");
      poller.setDaemon(true);
      poller.start();
    }
    return true;
  }

  public synchronized void removeFileListener(FileEventListener listener) {
    fileListeners.remove(listener);
  }

  // Statistics

  public long getFirstSavedRedeploy() {
    return firstReload;
  }

  // RequestIntegration

  public void addRequestListener(RequestListener listener) {
    requestListeners.add(listener);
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
    ClassLoader cl = klass.getClassLoader();
    URL url = cl == null ? null : cl.getResource(klass.getName().replace('.', '/') + ".class");
    if (url == null || !"file".equals(url.getProtocol())) return null;
    try {
      return new File(url.toURI());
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
