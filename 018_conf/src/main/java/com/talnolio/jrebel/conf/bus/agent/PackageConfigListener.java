package com.talnolio.jrebel.conf.bus.agent;

/**
 * Listener for package configuration changes.
 * 
 * @see PackageConfig
 */
public interface PackageConfigListener {

  /**
   * There is one callback per PackageConfig setter; modeChanged receives a MODE_ constant.
   */
  void modeChanged(int mode);
  void exactPackagesChanged(String[] packages);
  void includedPackagesChanged(String[] packages);
  void excludedPackagesChanged(String[] packages);
  
}
