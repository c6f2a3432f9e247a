package com.talnolio.jrebel.android.studio;

public abstract class TypeAdapterFactories implements TypeAdapter2.Factory {

  /**
   * Returns the factory that supplies adapters for the argument types.
   */
  public static TypeAdapter2.Factory factory(){
    // Each call returns a new factory instance.
    return new PublicAgentTypeAdapterFactory();
  }
}
