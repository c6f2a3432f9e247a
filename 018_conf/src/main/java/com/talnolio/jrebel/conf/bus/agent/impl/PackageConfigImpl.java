/*
 * Stores the package selection mode and three package lists, and reports each change to registered
 * listeners synchronously, in registration order. Each setter stores the value first and then
 * notifies, so a listener that reads the config sees the new value. A notice is sent even when the
 * value did not change.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.PackageConfig;
import com.talnolio.jrebel.conf.bus.agent.PackageConfigListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PackageConfigImpl implements PackageConfig, PackageConfigListener {

  public Object clone() {
    // The copy shares the same array objects and mode but starts with no listeners.
    PackageConfigImpl clone = new PackageConfigImpl();
    clone.mode = this.mode;
    clone.exactPackages = this.exactPackages;
    clone.includedPackages = this.includedPackages;
    clone.excludedPackages = this.excludedPackages;
    return clone;
  }
  
  public void readValuesFrom(PackageConfig copy) {
    // The mode is set before the lists, so a mode listener may see the new mode alongside the old
    // lists.
    setMode(copy.getMode());
    setExactPackages(copy.getExactPackages());
    setIncludedPackages(copy.getIncludedPackages());
    setExcludedPackages(copy.getExcludedPackages());
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    // valid modes are 0 through 3
    if (mode != 0 && mode != 1
        && mode != 2 && mode != 3) {
      // Thrown before storing, so an invalid mode such as 4 leaves the current mode unchanged and
      // sends no notice.
      throw new IllegalArgumentException("Invalid mode " + mode);
    }
    this.mode = mode;
    modeChanged(mode);
  }

  public String[] getExactPackages() {
    return exactPackages;
  }

  public void setExactPackages(String[] packages) {
    // The array is kept as given and returned as is; null is accepted and passed on to listeners.
    this.exactPackages = packages;
    exactPackagesChanged(packages);
  }

  public String[] getIncludedPackages() {
    return includedPackages;
  }

  public void setIncludedPackages(String[] packages) {
    this.includedPackages = packages;
    includedPackagesChanged(packages);
  }

  public String[] getExcludedPackages() {
    return excludedPackages;
  }

  public void setExcludedPackages(String[] packages) {
    this.excludedPackages = packages;
    excludedPackagesChanged(packages);
  }

  public void addListener(PackageConfigListener listener) {
    // Duplicates are allowed and then get each notice twice; removal drops only the first match.
    listeners.add(listener);   
  }

  public void removeListener(PackageConfigListener listener) {
    listeners.remove(listener);    
  }

  /**********************************************************
   * LISTENER METHODS
   **********************************************************/
  
  public void modeChanged(int mode) {
    // The class is itself a listener; this method relays the event to every registered one.
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      ((PackageConfigListener) it.next()).modeChanged(mode);
    }
  }

  public void exactPackagesChanged(String[] packages) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      ((PackageConfigListener) it.next()).exactPackagesChanged(packages);
    }
  }

  public void includedPackagesChanged(String[] packages) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      ((PackageConfigListener) it.next()).includedPackagesChanged(packages);
    }
  }

  public void excludedPackagesChanged(String[] packages) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      ((PackageConfigListener) it.next()).excludedPackagesChanged(packages);
    }
  }


  private int mode = 0;
  private String[] exactPackages;
  private String[] includedPackages;
  private String[] excludedPackages;

  private final List listeners = new ArrayList();
}
