package com.intellij.ide.plugins;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.jdom.input.SAXBuilder;

/**
 * Stand-in for IntelliJ IDEA's PluginManager: the plug-ins are the META-INF/plugin.xml files on the class path (the
 * idea.plugin.descriptor property names another path, such as Android Studio's android-studio/META-INF/plugin.xml).
 */
public class PluginManager {
  private static List<IdeaPluginDescriptor> plugins;

  public static synchronized List<IdeaPluginDescriptor> getPlugins() {
    if (plugins == null) {
      plugins = new ArrayList<IdeaPluginDescriptor>();
      try {
        Enumeration<URL> urls = PluginManager.class.getClassLoader().getResources(System.getProperty("idea.plugin.descriptor", "META-INF/plugin.xml"));
        while (urls.hasMoreElements()) {
          URL url = urls.nextElement();
          File path = "jar".equals(url.getProtocol()) // PLUGIN/lib/NAME.jar, else a class folder
              ? new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()).getParentFile().getParentFile()
              : new File(url.toURI()).getParentFile().getParentFile();
          plugins.add(new IdeaPluginDescriptor(path, new SAXBuilder().build(url).getRootElement()));
        }
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read the plug-ins' plugin.xml", e);
      }
    }
    return plugins;
  }

  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    for (IdeaPluginDescriptor d : getPlugins()) if (d.getPluginId().getIdString().equals(id.getIdString())) return d;
    return null;
  }

  /** A plug-in's class, or null (logged) when its build lacks it: as IDEA, the host goes on without that part. */
  public static Class<?> findClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException | NoClassDefFoundError e) {
      Logger.getInstance("#com.intellij.ide.plugins.PluginManager").warn("Cannot load " + className + ": " + e);
      return null;
    }
  }

  /** Creates the plug-ins' extensions of the given name (a constructor with no arguments, which may be private). */
  public static <T> List<T> createExtensions(String name, Class<T> type) {
    List<T> result = new ArrayList<T>();
    for (IdeaPluginDescriptor d : getPlugins()) for (String className : d.getExtensions(name)) {
      T extension = createInstance(className, type);
      if (extension != null) result.add(extension);
    }
    return result;
  }

  public static <T> T createInstance(String className, Class<T> type) {
    Class<?> found = findClass(className);
    if (found == null) return null;
    try {
      Constructor<?> c = found.getDeclaredConstructor();
      c.setAccessible(true);
      return type.cast(c.newInstance());
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create " + className, e);
    }
  }
}
