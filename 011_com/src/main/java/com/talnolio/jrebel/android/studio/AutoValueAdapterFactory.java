package com.talnolio.jrebel.android.studio;

import com.google.gson.TypeAdapterFactory;

/**
 * GSON type adapter factory.
 */
public abstract class AutoValueAdapterFactory implements TypeAdapterFactory {

  /**
   * The package-private constructor means only classes in this package can subclass it.
   */
  AutoValueAdapterFactory() {}

  /**
   * Create a new TypeAdapterFactory.
   */
  public static TypeAdapterFactory createAdapterFactory() {
    // Callers get a TypeAdapterFactory and never name the concrete factory.
    return new GsonAdapterFactory();
  }

}
