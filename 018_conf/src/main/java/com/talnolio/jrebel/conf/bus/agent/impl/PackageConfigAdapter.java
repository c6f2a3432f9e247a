/*
 * Every callback has an empty body, so a subclass can override only the package events it needs
 * and ignore the rest.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.PackageConfigListener;

/**
 * Convenience implementation of PackageConfigListener interface.
 */
public class PackageConfigAdapter implements PackageConfigListener {
  
  public void modeChanged(int mode) {}
  
  public void exactPackagesChanged(String[] packages) {}
  
  public void includedPackagesChanged(String[] packages) {}
  
  public void excludedPackagesChanged(String[] packages) {}
  
}
