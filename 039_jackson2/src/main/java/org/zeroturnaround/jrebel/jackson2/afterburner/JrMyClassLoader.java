package org.zeroturnaround.jrebel.jackson2.afterburner;

/**
 * AfterBurner's MyClassLoader, defining the generated classes as classes the agent can reload.
 */
public interface JrMyClassLoader {

  Class<?> defineReloadableClass(String className, byte[] bytecode);

  /** AfterBurner 2.6+: the name is a ClassName. */
  Class<?> defineRelodableClass(Object name, byte[] bytecode);
}
