package org.zeroturnaround.javarebel.integration.jasper.tagfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Serves the tag files of a tag library jar from the directories that the jar's rebel.xml maps (the exploded
 * library), one instance per servlet context.
 */
public class ExplodedTagLibraryUtil {

  private static final Logger log = LoggerFactory.getLogger("Jasper");

  private static final Map<Object, ExplodedTagLibraryUtil> instances = Collections.synchronizedMap(new WeakHashMap<Object, ExplodedTagLibraryUtil>());

  /** The rebel.xml sources of each tag library jar seen. */
  private final Map<String, RebelSource[]> sources = new HashMap<String, RebelSource[]>();

  public static ExplodedTagLibraryUtil getInstance(Object servletContext) {
    synchronized (instances) {
      ExplodedTagLibraryUtil result = instances.get(servletContext);
      if (result == null) {
        instances.put(servletContext, result = new ExplodedTagLibraryUtil());
      }
      return result;
    }
  }

  public InputStream getInputStream(JarFile jarFile, String path) throws IOException {
    return jarFile == null ? null : getInputStream(new File(jarFile.getName()), path);
  }

  public InputStream getInputStream(URL jarFileUrl, String path) throws IOException {
    if (jarFileUrl == null) return null;
    URL url = ResourceUtils.isJarURL(jarFileUrl) ? ResourceUtils.extractJarFileURL(jarFileUrl) : jarFileUrl;
    return ResourceUtils.isFileURL(url) ? getInputStream(ResourceUtils.getFile(url), path) : null;
  }

  private InputStream getInputStream(File jar, String path) throws IOException {
    RebelSource[] dirs;
    synchronized (sources) {
      dirs = sources.get(jar.getPath());
      if (dirs == null) {
        sources.put(jar.getPath(), dirs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jar));
      }
    }
    String name = path.startsWith("/") ? path.substring(1) : path;
    for (RebelSource source : dirs) {
      File file = new File(source.getDir(), name);
      if (source.acceptPath(name) && file.isFile()) {
        log.trace("Tag file {} of {} served from {}", path, jar, file);
        return new FileInputStream(file);
      }
    }
    return null;
  }
}
