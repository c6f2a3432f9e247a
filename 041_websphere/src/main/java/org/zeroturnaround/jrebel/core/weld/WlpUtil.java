package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.util.RebelXmlUtil;

/**
 * Called from the code that the WebSphere (Liberty and classic) processors inject: the rebel.xml dirs of the
 * archives being scanned, the classes and beans.xml found in them.
 */
public class WlpUtil {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private static final ThreadLocal<BdaClasspathManager> currentScan = new ThreadLocal<BdaClasspathManager>();

  /** The rebel.xml class path dirs seen so far: reloading is on only when there are some. */
  private static final Set<File> changeablePaths = Collections.synchronizedSet(new LinkedHashSet<File>());

  public static void enterScan(BdaClasspathManager manager) {
    currentScan.set(manager);
  }

  public static void exitScan() {
    currentScan.remove();
  }

  /** The manager of the archive being scanned on this thread, else a new one. */
  public static BdaClasspathManager getBdaClasspathManager() {
    BdaClasspathManager manager = currentScan.get();
    return manager != null ? manager : new BdaClasspathManager();
  }

  public static boolean hasChangeablePaths() {
    return !changeablePaths.isEmpty();
  }

  public static void addPath(ClassLoader cl) {
    List<RebelSource> sources = RebelXmlUtil.getRebelSources(cl);
    if (sources != null) {
      for (RebelSource source : sources) {
        addDir(source.getDir());
      }
    }
  }

  /** The classes in the rebel.xml class path dirs of the archives. */
  public static Set<String> scanClasses(Collection<URL> urls) {
    Set<String> result = new LinkedHashSet<String>();
    for (RebelSource source : classPathSources(urls)) {
      addDir(source.getDir());
      scan(source, source.getDir(), "", result);
    }
    log.info("Classes in the rebel.xml dirs of {}: {}", urls, result);
    return result;
  }

  /** The beans.xml in the rebel.xml dirs of the archives (WEB-INF/beans.xml of a web module's web dirs first), or null. */
  public static URL findBeansXml(Collection<URL> urls, boolean webModule) {
    if (webModule) {
      for (File archive : files(urls)) {
        for (RebelSource source : RebelXmlIntegrationFactory.getInstance().getRebelWebSources(archive)) {
          File beansXml = new File(source.getDir(), "WEB-INF/beans.xml");
          if (beansXml.isFile()) return IoUtil.getURL(beansXml);
        }
      }
    }
    for (RebelSource source : classPathSources(urls)) {
      File beansXml = new File(source.getDir(), "META-INF/beans.xml");
      if (beansXml.isFile()) return IoUtil.getURL(beansXml);
    }
    return null;
  }

  /** Answers the calls of a container resource (getURL, getName, exists, ...) for a file found by URL. */
  public static InvocationHandler getURLInvocationHandler(final URL url) {
    return (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("getURL") || name.equals("getUrl") || name.equals("toURL")) return url;
      if (name.equals("getName") || name.equals("getPath")) return url.getPath();
      if (name.equals("exists")) return true;
      if (name.equals("open") || name.equals("openStream") || name.equals("getInputStream")) return url.openStream();
      if (name.equals("hashCode")) return url.hashCode();
      if (name.equals("equals")) return proxy == args[0];
      if (name.equals("toString")) return url.toString();
      return null;
    };
  }

  private static void addDir(File dir) {
    changeablePaths.add(dir);
    BdaClasspathManager manager = currentScan.get();
    if (manager != null) manager.addDir(dir);
  }

  private static List<RebelSource> classPathSources(Collection<URL> urls) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (File archive : files(urls)) {
      Collections.addAll(result, RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archive));
    }
    return result;
  }

  private static List<File> files(Collection<URL> urls) {
    List<File> result = new ArrayList<File>();
    if (urls != null) {
      for (URL url : urls) {
        URL fileUrl = ResourceUtils.isJarURL(url) ? ResourceUtils.extractJarFileURL(url) : url;
        if (ResourceUtils.isFileURL(fileUrl)) result.add(ResourceUtils.getFile(fileUrl));
      }
    }
    return result;
  }

  private static void scan(RebelSource source, File dir, String prefix, Set<String> result) {
    File[] children = dir.listFiles();
    if (children == null) return;
    for (File child : children) {
      String path = prefix + child.getName();
      if (child.isDirectory()) {
        scan(source, child, path + "/", result);
      } else if (path.endsWith(".class") && source.acceptPath(path)) {
        result.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
      }
    }
  }
}
