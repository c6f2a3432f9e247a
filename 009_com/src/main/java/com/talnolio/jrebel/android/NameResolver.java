package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

/**
 * Tells the names of the classes that JRebel for Android generates (versioned classes, accessors and accessor
 * interfaces) from the app's own.
 */
public class NameResolver {

  private static final NameResolver INSTANCE = new NameResolver();

  public static NameResolver getInstance() {
    return INSTANCE;
  }

  public boolean isGenerated(String internalName) {
    return Conventions.isGeneratedClass(internalName.replace('/', '.'));
  }
}
