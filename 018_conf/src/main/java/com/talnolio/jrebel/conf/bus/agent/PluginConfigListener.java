package com.talnolio.jrebel.conf.bus.agent;

import java.io.File;

/**
 * Listener for plugin configuration changes.
 * 
 * @see PluginConfig
 */
public interface PluginConfigListener {

  /**
   * Only list changes are reported; the two BooleanOption settings have no callback here.
   */
  void customPluginsChanged(File[] customPlugins);
  void enabledEmbeddedPluginsChanged(String[] enabledEmbeddedPlugins);

}
