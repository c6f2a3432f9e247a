package com.talnolio.jrebel.android;

/**
 * The reload state the instrumenting steps read: for now the constructor numbering shared with the device runtime.
 */
public class RuntimeOptions {
  private final ConstructorCache constructorCache;

  public RuntimeOptions(ConstructorCache constructorCache) {
    this.constructorCache = constructorCache;
  }

  public ConstructorCache getConstructorCache() {
    return constructorCache;
  }
}
