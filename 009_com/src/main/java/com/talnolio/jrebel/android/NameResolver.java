package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

/**
 * Tells the names of the members that JRebel for Android generates itself from the app's own.
 */
public class NameResolver {

  private static final NameResolver INSTANCE = new NameResolver();

  public static NameResolver getInstance() {
    return INSTANCE;
  }

  public boolean isGeneratedMethod(String name) {
    return Conventions.isRebelMethod(name);
  }

  public boolean isGeneratedField(String name) {
    return Conventions.isRebelField(name);
  }
}
