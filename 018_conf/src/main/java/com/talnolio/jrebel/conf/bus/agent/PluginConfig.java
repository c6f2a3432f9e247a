/*
 * Plugin settings: switches for embedded plugins and for whether loading failures are fatal,
 * custom plugin files, and the enabled embedded plugins by name, set as a whole array or one name
 * at a time. PluginConfigListener has callbacks for the custom plugin files and the enabled
 * embedded plugin names.
 */
package com.talnolio.jrebel.conf.bus.agent;

import com.talnolio.jrebel.conf.bus.option.BooleanOption;

import java.io.File;

/**
 * Plugin configuration.
 */
public interface PluginConfig extends Cloneable {

  BooleanOption embeddedPluginsEnabled();
  BooleanOption pluginLoadingFatal();
  
  File[] getCustomPlugins();
  void setCustomPlugins(File[] customPlugins);
  
  // Enabled embedded plugins
  
  String[] getEnabledEmbeddedPlugins();
  void setEnabledEmbeddedPlugins(String[] enabledEmbeddedPlugins);
  boolean isEnabledEmbeddedPlugin(String pluginName);
  void setEnabledEmbeddedPlugin(String pluginName, boolean enabled);
  
  // -----
  
  Object clone();
  void readValuesFrom(PluginConfig config);

  // ----------------------------------------------------------------
  // Listeners
  // ----------------------------------------------------------------
  
  void addListener(PluginConfigListener listener);
  void removeListener(PluginConfigListener listener);

}
