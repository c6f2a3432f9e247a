/*
 * Listener that, on onStart, resets the Android manager and then the class-path manager, so each
 * start begins with no scan state, section or merged archive.
 */
package com.talnolio.jrebel.android;

public final class ResourceManagers extends NoOpListener {

  private final AndroidResourceManager androidManager;
  private final ClassPathResourceManager classPathManager;

  public ResourceManagers(AndroidResourceManager androidManager, ClassPathResourceManager classPathManager) {
    this.androidManager = androidManager;
    this.classPathManager = classPathManager;
  }

  @Override
  public final void onStart() {
    androidManager.reset();
    classPathManager.reset();
  }

}
