/*
 * Holds one agent configuration as five sub-configurations: logging, packages, features, plugins
 * and custom. The fields are final, so each section object is created once and never replaced. The
 * copy constructor clones each section to make an independent copy. readValuesFrom and
 * loadDefaults instead update the existing section objects in place, so listeners registered on
 * them stay attached and hear each change.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.agent.CustomConfig;
import com.talnolio.jrebel.conf.bus.agent.FeatureConfig;
import com.talnolio.jrebel.conf.bus.agent.LogConfig;
import com.talnolio.jrebel.conf.bus.agent.PackageConfig;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;

public class AgentConfigImpl implements AgentConfig {
  
  public Object clone() {
    // Delegates to the copy constructor, so each section is cloned rather than shared.
    return new AgentConfigImpl(this);
  }

  public AgentConfigImpl() {
    this.logging = new LogConfigImpl();
    this.packages = new PackageConfigImpl();
    this.features = new FeatureConfigImpl();
    this.plugins = new PluginConfigImpl();
    this.custom = new CustomConfigImpl();
  }

  public AgentConfigImpl(AgentConfigImpl config) {
    this.logging = (LogConfig) config.logging.clone();
    this.packages = (PackageConfig) config.packages.clone();
    this.features = (FeatureConfig) config.features.clone();
    this.plugins = (PluginConfig) config.plugins.clone();
    this.custom = (CustomConfig) config.custom.clone();
  }
  
  public void readValuesFrom(AgentConfig copy) {
    this.logging.readValuesFrom(copy.getLogging());
    this.packages.readValuesFrom(copy.getPackages());
    this.features.readValuesFrom(copy.getFeatures());
    this.plugins.readValuesFrom(copy.getPlugins());
    this.custom.readValuesFrom(copy.getCustom());
  }
  
  public void loadDefaults() {
    // A fresh instance carries each section's default values; copying them in keeps the current
    // section objects instead of swapping them.
    readValuesFrom(new AgentConfigImpl());
  }
  
  public LogConfig getLogging() {
    return logging;
  }

  public PackageConfig getPackages() {
    return packages;
  }

  public FeatureConfig getFeatures() {
    return features;
  }

  public PluginConfig getPlugins() {
    return plugins;
  }
  
  public CustomConfig getCustom() {
    return custom;
  }

  private final LogConfig logging;

  private final PackageConfig packages;

  private final FeatureConfig features;

  private final PluginConfig plugins;
  
  private final CustomConfig custom;

}
