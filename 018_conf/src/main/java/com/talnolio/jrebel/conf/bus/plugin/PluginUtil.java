/*
 * Scans entries under plugins/ in the agent jar. Each nested jar is loaded into its own
 * ZipClassLoader, its manifest names the plugin class, and that class is instantiated and queried
 * for metadata. The entries of plugins/plugin.properties then adjust the enabled, core and
 * category flags. isJRebelPlugin runs the same readInfo checks on one standalone file, and
 * IllegalArgumentException is the signal for "not a plugin".
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.util.RebelUtil;
import com.talnolio.zip.ZipEntryCallback;
import com.talnolio.zip.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zeroturnaround.javarebel.Plugin;

public class PluginUtil {
  private static final Log log = LogFactory.getLog(PluginUtil.class);
  
  private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";
  
  public static Collection readAllInfos() {
    return readAllInfos(RebelUtil.getJRebelJar());
  }
  
  public static Collection readAllInfos(File rebelJar) {
    
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }
    
    log.info("Scanning '" + rebelJar + "' for plugins...");
    
    final Collection result = new ArrayList();
    // A one-element array lets the anonymous callback store the properties. postProcess runs after
    // iteration, so it does not matter whether the properties file comes before or after the jars
    // in the zip.
    final Properties[] props = new Properties[] {
      null
    };

    if (!rebelJar.exists()) {
      log.error("WARNING! JRebel client (jrebel.jar) could not be found! Expected to find it at " + rebelJar.getAbsolutePath() + ". Plugin information will be unavailable!");
      // A missing jar gives an empty list, not null.
      return new ArrayList();
    }

    ZipUtil.iterate(rebelJar, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (name.startsWith("plugins/")) {
          if ("plugins/plugin.properties".equals(name)) {
            props[0] = loadProperties(in);
          } else if (name.endsWith(".jar")) {
            // For example, "plugins/foo.jar" gives "foo.jar". A deeper entry such as
            // "plugins/a/b.jar" gives "a/b.jar".
            String jarName = name.substring("plugins/".length());
            try {
              PluginInfo info = readInfo(in, jarName);
              result.add(info);
            } catch (Throwable t) {
              log.error("Could not get plugin info from '" + jarName + "'", t);
            }
          }
        }
      }
    });
    
    postProcess(result, props[0]);

    log.info(result.size() + " plugins found");
    
    return result;
  }
  
  public static boolean isJRebelPlugin(File file) throws Exception {
    if (file == null || !file.isFile() || !file.canRead()) {
      return false;
    }
    
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      PluginInfo info = readInfo(in, file.getName());
      if (log.isDebugEnabled()) log.debug("File '" + file + "' is a valid JRebel plugin: " + info);
    } catch (IllegalArgumentException e) {
      log.debug("File '" + file + "' is not a JRebel plugin: " + e.getMessage());
      return false;
    } catch (Throwable t) {
      log.error("Could not process file '" + file + "'", t);
      return false;
    } finally {
      try {
        if (in != null) in.close();
      } catch (IOException e) {
      }
    }

    return true;
  }
  
  private static PluginInfo readInfo(InputStream in, String jarName) {
    // Each jar gets a new loader that holds the whole jar in memory, so classes from different
    // jars are defined separately.
    ZipClassLoader cl = new ZipClassLoader(in);

    InputStream manifest = cl.findResourceAsStream("META-INF/MANIFEST.MF");
    if (manifest == null) {
      throw new IllegalArgumentException("Could not find manifest");
    }
    
    String pluginClassName = getPluginClassNameFromManifest(manifest);
    
    Class klass;
    try {
      // findClass defines the class from this jar's bytes without asking the parent first. Types
      // it refers to go through normal parent-first loading.
      klass = cl.findClass(pluginClassName);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    }
    if (!Plugin.class.isAssignableFrom(klass)) {
      throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);
    }

    Object instance;
    try {
      // This needs an accessible no-argument constructor. Any failure, including one thrown by the
      // constructor, is wrapped.
      instance = klass.newInstance();
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not create instance of plugin class '" + pluginClassName + "'", e);
    }

    Plugin plugin = (Plugin) instance;
    
    PluginInfoImpl info = new PluginInfoImpl();
    info.setJarName(jarName);
    info.setClassName(pluginClassName);

    readInfo(plugin, info);
    
    return info;
  }

  /**
   * Checks run in order: main attributes, agent-jar rejection, then the plugin class attribute.
   * Each failure is an IllegalArgumentException.
   */
  private static String getPluginClassNameFromManifest(InputStream in) {
    Manifest mf = readManifest(in);

    Attributes attrs = mf.getMainAttributes();
    if (attrs == null) {
      throw new IllegalArgumentException("Main attributes not found in manifest");
    }

    // don't take plugins from the agent jar
    String implementationTitle = attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    if ("JRebel".equals(implementationTitle)) {
      throw new IllegalArgumentException("JRebel agent provided instead of plugin");
    }

    String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);
    if (pluginClassName == null) {
      throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");
    }
    
    return pluginClassName;
  }

  private static Manifest readManifest(InputStream in) {
    try {
      // The stream is closed in every case, and an IOException becomes IllegalArgumentException,
      // so callers treat it as "not a plugin".
      return new Manifest(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not read manifest from", e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * A plugin built against an older Plugin interface that lacks a method throws
   * AbstractMethodError when that method is called. The id is required. Every other field is
   * optional and left unset when its method is missing.
   */
  private static void readInfo(Plugin plugin, PluginInfoImpl info) {
    try {
      String id = plugin.getId();
      if (id == null) {
        throw new IllegalArgumentException("Plugin have no ID");
      }
      info.setId(id);
    } catch (AbstractMethodError e) {
      throw new IllegalArgumentException("Plugin class does not have a getId() method");
    }

    try {
      info.setName(plugin.getName());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setDescription(plugin.getDescription());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setAuthor(plugin.getAuthor());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setWebsite(plugin.getWebsite());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setSupportedVersions(plugin.getSupportedVersions());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setTestedVersions(plugin.getTestedVersions());
    } catch (AbstractMethodError e) {
    }
  }
  
  /**
   * Values are keyed by plugin id and split on spaces. For example, "framework true core" sets
   * enabled, core and FRAMEWORK. If both true and false are present, false wins because it is
   * applied later. Only one leftover token, picked in HashSet order, is tried as the category, and
   * an unknown one keeps the current category. Any error stops processing of the remaining infos.
   */
  private static void postProcess(Collection infos, Properties props) {
    if (props == null) {
      log.warn("No plugin.properties found");
    } else {
      log.debug("Reading plugin.properties");
      try {
        for (Iterator it = infos.iterator(); it.hasNext();) {
          PluginInfoImpl info = (PluginInfoImpl) it.next();
          String value = props.getProperty(info.getId());
          if (value != null) {
            // Adjacent spaces produce no empty tokens.
            String[] tokens = StringUtils.split(value, ' ');
            Set values = new HashSet(Arrays.asList(tokens));
            
            if (values.remove("true")) {
              info.setEnabledByDefault(true);
            }

            if (values.remove("false")) {
              info.setEnabledByDefault(false);
            }

            if (values.remove("core")) {
              info.setCorePlugin(true);
            }

            if (values.size() > 0) {
              String s = (String) values.iterator().next();
              Item category = parseCategory(s);
              if (category != null) {
                info.setCategory(category);
              }
            }
          }
        }
      } catch (Throwable t) {
        log.error("Could not post process plugin infos", t);
      }
    }
  }

  private static Item parseCategory(String str) {
    Item[] categories = PluginCategory.ALL;
    for (int i = 0; i < categories.length; i++) {
      Item item = categories[i];
      // This is an exact, case-sensitive match, and null means the id is unknown.
      if (item.getId().equals(str)) {
        return item;
      }
    }
    return null;
  }
  
  private static Properties loadProperties(InputStream is) {
    Properties result = null;
    try {
      Properties props = new Properties();
      props.load(is);
      result = props;
    } catch (Throwable t) {
      log.error("Could not load properties", t);
    }
    // This returns null on failure, which postProcess treats like a missing file.
    return result;
  }
}
