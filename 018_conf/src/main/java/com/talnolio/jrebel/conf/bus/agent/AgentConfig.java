/*
 * Agent configuration split into logging, package, feature, plugin and custom sections, each with
 * its own accessor, plus cloning, copying values from another config, and resetting to defaults.
 */
package com.talnolio.jrebel.conf.bus.agent;

/**
 * Configuration agent uses for itself.
 */
public interface AgentConfig extends Cloneable {

  // ----------------------------------------------------------------
  // Configs
  // ----------------------------------------------------------------

  LogConfig getLogging();
  PackageConfig getPackages();
  FeatureConfig getFeatures();
  PluginConfig getPlugins();
  CustomConfig getCustom();

  // ----------------------------------------------------------------
  // Others
  // ----------------------------------------------------------------
  
  Object clone();
  void readValuesFrom(AgentConfig config);
  void loadDefaults();

}
