/*
 * Empty callbacks let a subclass override just the plugin events it needs.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.PluginConfigListener;

import java.io.File;

public class PluginConfigAdapter implements PluginConfigListener {
  
  public void customPluginsChanged(File[] plugins) {}
  
  public void enabledEmbeddedPluginsChanged(String[] plugins) {}
}
