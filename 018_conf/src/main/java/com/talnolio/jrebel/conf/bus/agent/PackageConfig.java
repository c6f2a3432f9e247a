/*
 * Package scanning settings: an integer mode from the four MODE constants, 0 through 3, and three
 * string arrays for exact, included and excluded packages. Each of these four settings has a
 * matching PackageConfigListener callback, and modeChanged takes the same int values.
 */
package com.talnolio.jrebel.conf.bus.agent;

/**
 * Package scanning configuration.
 */
public interface PackageConfig extends Cloneable {
  
  // Mode
  
  static final int MODE_DEFAULT = 0;
  static final int MODE_EXACT = 1;
  static final int MODE_STANDARD = 2;
  static final int MODE_ALL = 3;

  int getMode();
  void setMode(int mode);
  
  // Exact packages
  
  String[] getExactPackages();
  void setExactPackages(String[] exactPackages);
  
  // Included packages
  
  String[] getIncludedPackages();
  void setIncludedPackages(String[] includedPackages);

  // Excluded packages
  
  String[] getExcludedPackages();
  void setExcludedPackages(String[] excludedPackages);

  // -----
  
  Object clone();
  void readValuesFrom(PackageConfig config);
  
  // ----------------------------------------------------------------
  // Listeners
  // ----------------------------------------------------------------
  
  void addListener(PackageConfigListener listener);
  void removeListener(PackageConfigListener listener);

}
