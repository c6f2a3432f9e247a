/*
 * Converts an agent configuration to and from a flat Properties map, section by section: logging,
 * packages, features, plugins, then custom. toProperties writes each section's keys.
 * readFromProperties reads the sections in the same order, and the package and plugin readers
 * remove the keys they consume. The custom section, read last, therefore keeps a copy of whatever
 * is left. Logging has no key of its own for being switched on; it is on exactly when the log
 * level key is present.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.agent.CustomConfig;
import com.talnolio.jrebel.conf.bus.agent.FeatureConfig;
import com.talnolio.jrebel.conf.bus.agent.LogConfig;
import com.talnolio.jrebel.conf.bus.agent.PackageConfig;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.option.Option;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentConfigUtil {
  
  private static final Log log = LogFactory.getLog(AgentConfigUtil.class);
  
  private static final String REBEL_PACKAGES = "rebel.packages";

  private static final String REBEL_PACKAGES_INCLUDE = "rebel.packages_include";

  private static final String REBEL_PACKAGES_EXCLUDE = "rebel.packages_exclude";

  private static final String REBEL_PACKAGES_INCLUDE_ALL = "*";
  
  private static final String REBEL_PLUGIN_PREFIX = "rebel.";
  
  private static final String REBEL_PLUGINS = "rebel.plugins";
  
  private static final char REBEL_PLUGINS_SEPARATOR = ',';

  /**
   * Custom properties are written last, so a custom entry whose key matches an earlier one
   * overwrites it.
   */
  public static void toProperties(Properties props, AgentConfig config) {
    toProperties(config.getLogging(), props);
    toProperties(config.getPackages(), props);
    toProperties(config.getFeatures(), props);
    toProperties(config.getPlugins(), props);
    toProperties(config.getCustom(), props);
  }

  /**
   * A null map leaves the configuration untouched; the section order matters because custom must
   * come after the readers that remove keys.
   */
  public static void readFromProperties(Properties props, AgentConfig config) {
    if (props == null) {
      return;
    }
    
    readFromProperties(props, config.getLogging());
    readFromProperties(props, config.getPackages());
    readFromProperties(props, config.getFeatures());
    readFromProperties(props, config.getPlugins());
    readFromProperties(props, config.getCustom());
  }

  /**********************************************************
   * LOG CONFIG
   **********************************************************/

  private static void toProperties(LogConfig config, Properties props) {
    // The stdout flag is always written. The level, performance flag and file are written only
    // while logging is enabled, because on reading, the level key's presence is what switches
    // logging back on.
    config.standardOutputLogEnabled().write(props);
    if (config.logEnabled().get()) {
      // The level is stored by its id rather than through the option's own write.
      props.setProperty(config.logLevel().getName(), config.logLevel().get().getId());
      config.perfomanceLogEnabled().write(props);
      config.logFile().write(props);
    }
  }

  private static void readFromProperties(Properties props, LogConfig config) {
    // Logging is enabled when the log level key is present in properties
    config.logEnabled().set(props.containsKey(config.logLevel().getName()));
    readFromProperties(props, config.all());
    
    // The trace key is dropped so it does not reach the custom section.
    props.remove("rebel.log.trace");
  }

  /**********************************************************
   * PACKAGE CONFIG
   **********************************************************/

  private static void toProperties(PackageConfig config, Properties props) {
    // Mode 1 writes rebel.packages, mode 2 writes the include and exclude lists, and mode 3 writes
    // include as "*". Mode 0 or any other value writes nothing, and null or empty lists produce no
    // key.
    switch (config.getMode()) {
      case 1: { // exact packages
        String value = packagesToString(config.getExactPackages());
        if (value != null) {
          props.setProperty(REBEL_PACKAGES, value);
        }
        break;
      }
      case 2: { // included and excluded packages
        String value = packagesToString(config.getIncludedPackages());
        if (value != null) {
          props.setProperty(REBEL_PACKAGES_INCLUDE, value);
        }
        String value1 = packagesToString(config.getExcludedPackages());
        if (value1 != null) {
          props.setProperty(REBEL_PACKAGES_EXCLUDE, value1);
        }
        break;
      }
      case 3: { // all packages
        props.setProperty(REBEL_PACKAGES_INCLUDE, REBEL_PACKAGES_INCLUDE_ALL);
        break;
      }
    }
  }

  private static void readFromProperties(Properties props, PackageConfig config) {
    // The mode is reset first and then raised by what the map holds. rebel.packages is checked
    // last, so an exact list wins over include and exclude, though those lists are still stored.
    config.setMode(0);
    
    // Only an include of exactly "*" with no exclude key means all packages. For example, include
    // "*" with exclude "org.a" takes the else branch and yields mode 2 with include ["*"] and
    // exclude ["org.a"].
    if (REBEL_PACKAGES_INCLUDE_ALL.equals(props.getProperty(REBEL_PACKAGES_INCLUDE))
        && props.getProperty(REBEL_PACKAGES_EXCLUDE) == null) {
      config.setIncludedPackages(null);
      config.setExcludedPackages(null);
      config.setMode(3);
    } else {
      String [] includePackages = processPackages(props.getProperty(REBEL_PACKAGES_INCLUDE));
      String [] excludePackages = processPackages(props.getProperty(REBEL_PACKAGES_EXCLUDE));
      config.setIncludedPackages(includePackages);
      config.setExcludedPackages(excludePackages);
      // The mode stays 0 when neither key is present or both hold empty strings.
      if (includePackages != null || excludePackages != null) {
        config.setMode(2);
      }
    }
    
    String [] packages = processPackages(props.getProperty(REBEL_PACKAGES));
    if (packages != null) {
      config.setExactPackages(packages);
      config.setMode(1);
    }
    
    // Package keys are removed so the custom section does not see them.
    props.remove(REBEL_PACKAGES_INCLUDE);
    props.remove(REBEL_PACKAGES_EXCLUDE);
    props.remove(REBEL_PACKAGES);
  }

  private static String packagesToString(String[] packages) {
    // Returning null for an empty array lets callers skip the key instead of writing an empty
    // value.
    if (packages == null || packages.length == 0) {
      return null;
    }
    return StringUtils.join(packages, ',');
  }

  private static String[] processPackages(String packagesCommaSeparated) {
    // StringUtils.split drops empty tokens, so "a,,b" gives ["a","b"] and "," gives an empty array
    // rather than null.
    if (packagesCommaSeparated == null || "".equals(packagesCommaSeparated)) {
      return null;
    }
    return StringUtils.split(packagesCommaSeparated, ',');
  }

  /**********************************************************
   * FEATURE CONFIG
   **********************************************************/

  private static void toProperties(FeatureConfig config, Properties props) {
    toProperties(config.all(), props);
  }

  private static void readFromProperties(Properties props, FeatureConfig config) {
    readFromProperties(props, config.all());
  }

  /**
   * Each option writes its own key, in the order of the array it belongs to.
   */
  private static void toProperties(Option[] options, Properties props) {
    for (int i = 0; i < options.length; i++) {
      options[i].write(props);
    }
  }

  private static void readFromProperties(Properties props, Option[] options) {
    for (int i = 0; i < options.length; i++) {
      options[i].read(props);
    }
  }

  /**********************************************************
   * PLUGIN CONFIG
   **********************************************************/

  private static void toProperties(PluginConfig config, Properties props) {
    config.embeddedPluginsEnabled().write(props);
    config.pluginLoadingFatal().write(props);
    // These two helpers, taking config first, write the plugin selection into props.
    readEmbeddedPlugins(config, props);
    readCustomPlugins(config, props);
  }

  private static void readEmbeddedPlugins(PluginConfig config, Properties props) {
    // Only plugins whose state differs from their default are written, as rebel.<id>=true or
    // false. For example, a plugin enabled by default but missing from the enabled list yields
    // rebel.<id>=false, while one matching its default yields no key.
    String[] plugins = PluginManager.getAllIds();
    Set enabledPlugins = new HashSet(Arrays.asList(config.getEnabledEmbeddedPlugins()));
    for (int i = 0; i < plugins.length; i++) {
      String id = plugins[i];
      boolean enabled = enabledPlugins.contains(id);
      boolean eanbledByDefault = PluginManager.getPlugin(id).isEnabledByDefault();
      if (enabled != eanbledByDefault) {
        String key = REBEL_PLUGIN_PREFIX + id;
        props.setProperty(key, String.valueOf(enabled));
      }
    }
  }
  
  private static void readCustomPlugins(PluginConfig config, Properties props) {
    File[] files = config.getCustomPlugins();
    // A null list writes nothing; otherwise the paths are joined with commas into rebel.plugins.
    if (files != null) {
      String [] paths = new String[files.length];
      for (int i = 0; i < files.length; i++) {
        paths[i] = files[i].getPath();
      }
      props.setProperty(REBEL_PLUGINS, StringUtils.join(paths, REBEL_PLUGINS_SEPARATOR));
    }
  }
  
  private static void readFromProperties(Properties props, PluginConfig config) {
    config.embeddedPluginsEnabled().read(props);
    config.pluginLoadingFatal().read(props);
    readEmbeddedPlugins(props, config);
    readCustomPlugins(props, config);
  }

  private static void readEmbeddedPlugins(Properties props, PluginConfig config) {
    // Starts from the currently enabled set and applies each rebel.<id> key for a known plugin id,
    // removing that key. Ids with no key keep their current state, and keys for unknown ids stay
    // in the map.
    String [] plugins = PluginManager.getAllIds();
    Set enabledPlugins = new HashSet(Arrays.asList(config.getEnabledEmbeddedPlugins()));
    for (int i = 0; i < plugins.length; i++) {
      String plugin = plugins[i];
      String key = REBEL_PLUGIN_PREFIX + plugin;
      String value = (String) props.remove(key);
      if ( value != null) {
        boolean enabled = toBoolean(value);
        if (enabled) {
          enabledPlugins.add(plugin);
        } else {
          enabledPlugins.remove(plugin);
        }
      }
    }
    // The set is a HashSet, so the stored array's order need not match the previous one.
    String [] array = (String[]) enabledPlugins.toArray(new String[enabledPlugins.size()]);
    config.setEnabledEmbeddedPlugins(array);
  }
  
  private static void readCustomPlugins(Properties props, PluginConfig config) {
    // Only a present key replaces the custom plugins; when it is absent, the existing list is
    // kept.
    String value = (String) props.remove(REBEL_PLUGINS);
    if (value != null) {
      String [] paths = StringUtils.split(value, REBEL_PLUGINS_SEPARATOR);
      File [] files = new File[paths.length];
      for (int i = 0; i < paths.length; i++) {
        files[i] = new File(paths[i]);
      }
      config.setCustomPlugins(files);
    }
  }

  /**********************************************************
   * CUSTOM CONFIG
   **********************************************************/
  
  private static void toProperties(CustomConfig config, Properties props) {
    props.putAll(config.getCustomProperties());
  }
  
  private static void readFromProperties(Properties props, CustomConfig config) {
    // Copies every key still in the map into a new Properties, so later changes to props do not
    // reach the stored values.
    Properties customProps = new Properties();
    customProps.putAll(props);
    config.setCustomProperties(customProps);
  }
  
  /**********************************************************
   * HELPER METHODS
   **********************************************************/
  
  private static boolean toBoolean(String value) {
    // Case-insensitive: "TRUE" gives true, while "yes" or "1" gives false.
    return value.equalsIgnoreCase("true");
  }
  
}
