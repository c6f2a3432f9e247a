package org.springframework.core;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.core.annotation.JrScannerManager;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.support.ScanHelper;
import org.zeroturnaround.javarebel.util.RebelXmlUtil;

/**
 * Called from Spring's PathMatchingResourcePatternResolver as patched by PathMatchingResourcePatternResolverCBP: the
 * class path roots of a path include the rebel.xml dirs that hold it (cached until a class is reloaded), and the
 * directories being scanned.
 */
public class JrSingleClassScanUtil {

  private static final Map<ClassLoader, Map<String, List<URL>>> resourceURLs =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, List<URL>>>());

  private static final ThreadLocal<LinkedList<File>> scanDirs = new ThreadLocal<LinkedList<File>>() {
    protected LinkedList<File> initialValue() {
      return new LinkedList<File>();
    }
  };

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        resourceURLs.clear();
      }

      public int priority() {
        return PRIORITY_CORE;
      }
    });
  }

  /** @return the rebel.xml dirs of the loader, or null when it has none */
  public static ScanHelper getScanHelper(ClassLoader cl, String rootDirPath) {
    List<RebelSource> sources = cl == null ? null : RebelXmlUtil.getRebelSources(cl);
    return sources == null ? null : new ScanHelper(sources);
  }

  public static Enumeration<URL> getCachedResourceURLs(ClassLoader cl, String path) {
    Map<String, List<URL>> byPath = resourceURLs.get(cl);
    List<URL> urls = byPath == null ? null : byPath.get(path);
    return urls == null ? null : Collections.enumeration(urls);
  }

  /** @return the rebel.xml dirs that hold the path, then the loader's own roots */
  public static Enumeration<URL> cacheResourceURLs(ClassLoader cl, String path, Enumeration<URL> found) {
    List<URL> urls = new ArrayList<URL>();
    List<RebelSource> sources = cl == null ? null : RebelXmlUtil.getRebelSources(cl);
    if (sources != null) {
      for (RebelSource source : sources) {
        File dir = new File(source.getDir(), path);
        if (source.acceptPath(path) && dir.exists()) urls.add(IoUtil.getURL(dir));
      }
    }
    urls.addAll(Collections.list(found));
    synchronized (resourceURLs) {
      Map<String, List<URL>> byPath = resourceURLs.get(cl);
      if (byPath == null) resourceURLs.put(cl, byPath = new HashMap<String, List<URL>>());
      byPath.put(path, urls);
    }
    return Collections.enumeration(urls);
  }

  public static void enterScanDirectory(File dir) {
    scanDirs.get().addFirst(dir);
  }

  public static void exitScanDirectory() {
    scanDirs.get().removeFirst();
  }

  /** Whether the directory being scanned can hold anything. */
  public static boolean canHave() {
    File dir = scanDirs.get().peekFirst();
    return dir == null || dir.isDirectory();
  }

  /** The sub-directories listed while scanning are watched as scanned dirs too. */
  public static void addScanned(File[] files) {
    if (files == null) return;
    for (File file : files) {
      if (file.isDirectory()) JrScannerManager.scannedDir(file);
    }
  }
}
