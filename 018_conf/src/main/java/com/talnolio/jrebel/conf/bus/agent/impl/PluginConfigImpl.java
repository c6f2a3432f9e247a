/*
 * Holds plugin settings: two boolean options, a list of custom plugin files, and the set of
 * enabled embedded plugins. The enabled embedded plugins are kept both as an array and as a lookup
 * set. Each setter stores the new value and then passes it to this class's own listener methods.
 * Those methods forward it to every registered PluginConfigListener in registration order. The
 * boolean options are not tied to these listeners, so their changes reach only the option's own
 * listeners.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.agent.PluginConfigListener;
import com.talnolio.jrebel.conf.bus.option.BooleanOption;
import com.talnolio.jrebel.conf.bus.option.BooleanOptionImpl;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PluginConfigImpl implements PluginConfig, PluginConfigListener {
  private final BooleanOption embeddedPluginsEnabled = new BooleanOptionImpl("rebel.load_embedded_plugins", true);
  private final BooleanOption pluginLoadingFatal = new BooleanOptionImpl("rebel.fatal_plugin_loading", false);
  private File[] customPlugins;
  /**
   * Starts from the names PluginManager reports as enabled by default. The set below mirrors this
   * array for quick lookups, and every setter keeps the two in step.
   */
  private String[] enabledEmbeddedPlugins = PluginManager.getEnabledByDefault();
  private Set enabledEmbeddedPluginsSet = new HashSet(Arrays.asList(enabledEmbeddedPlugins));

  private final List listeners = new ArrayList();
  
  /**
   * The copy gets fresh option objects and a fresh set, but shares the customPlugins and
   * enabledEmbeddedPlugins arrays with this instance. It also starts with no listeners.
   */
  public Object clone() {
    PluginConfigImpl clone = new PluginConfigImpl();
    clone.embeddedPluginsEnabled.read(embeddedPluginsEnabled);
    clone.pluginLoadingFatal.read(pluginLoadingFatal);
    clone.customPlugins = customPlugins;
    clone.enabledEmbeddedPlugins = enabledEmbeddedPlugins;
    clone.enabledEmbeddedPluginsSet = new HashSet(enabledEmbeddedPluginsSet);
    return clone;
  }

  /**
   * Both setters here notify listeners even when the copied value equals the current one, whereas
   * the options notify only on a real change.
   */
  public void readValuesFrom(PluginConfig copy) {
    embeddedPluginsEnabled.read(copy.embeddedPluginsEnabled());
    pluginLoadingFatal.read(copy.pluginLoadingFatal());
    setCustomPlugins(copy.getCustomPlugins());
    setEnabledEmbeddedPlugins(copy.getEnabledEmbeddedPlugins());
  }

  public BooleanOption embeddedPluginsEnabled() {
    return embeddedPluginsEnabled;
  }

  public BooleanOption pluginLoadingFatal() {
    return pluginLoadingFatal;
  }

  public File[] getCustomPlugins() {
    return customPlugins;
  }

  public void setCustomPlugins(File[] plugins) {
    customPlugins = plugins;
    customPluginsChanged(plugins);
  }

  public String[] getEnabledEmbeddedPlugins() {
    return enabledEmbeddedPlugins;
  }
  
  public boolean isEnabledEmbeddedPlugin(String plugin) {
    return enabledEmbeddedPluginsSet.contains(plugin);
  }

  public void setEnabledEmbeddedPlugins(String[] plugins) {
    enabledEmbeddedPlugins = plugins;
    enabledEmbeddedPluginsSet = new HashSet(Arrays.asList(plugins));
    enabledEmbeddedPluginsChanged(plugins);
  }
  
  /**
   * Returns early when the state already matches, so no event fires. Otherwise it edits the set,
   * rebuilds the array from it and goes through setEnabledEmbeddedPlugins, which replaces the set
   * and notifies. The new array follows HashSet order, not the previous order, so enabling "x" on
   * ["a","b"] may give ["b","x","a"].
   */
  public void setEnabledEmbeddedPlugin(String plugin, boolean enabled) {
    if (enabled == isEnabledEmbeddedPlugin(plugin)) return;
    if (enabled) enabledEmbeddedPluginsSet.add(plugin);
    else enabledEmbeddedPluginsSet.remove(plugin);
    
    String[] plugins = (String[])enabledEmbeddedPluginsSet.toArray(new String[enabledEmbeddedPluginsSet.size()]);
    setEnabledEmbeddedPlugins(plugins);
  }

  public void addListener(PluginConfigListener listener) {
    listeners.add(listener);
  }

  public void removeListener(PluginConfigListener listener) {
    listeners.remove(listener);
  }

  public void customPluginsChanged(File[] plugins) {
    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
      ((PluginConfigListener)it.next()).customPluginsChanged(plugins);
    }
  }

  public void enabledEmbeddedPluginsChanged(String[] plugins) {
    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
      ((PluginConfigListener)it.next()).enabledEmbeddedPluginsChanged(plugins);
    }
  }
}
