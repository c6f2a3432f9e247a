/*
 * Stand-in for the JRebel agent's API: where plug-ins register the processors that patch classes as they load.
 */
package org.zeroturnaround.javarebel;

import java.security.ProtectionDomain;

public interface Integration {

  /** Runs the processor on the named class in any class loader. */
  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor);

  /** Runs the processor on the named class when it is loaded by {@code cl} or a loader below it. */
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor);

  void removeIntegrationProcessor(ClassBytecodeProcessor processor);

  Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd);

  /** Gives a class new bytecode; false when the agent can't. */
  boolean redefineReloadableClass(Class<?> klass, byte[] bytecode);

  void registerClassLoader(ClassLoader cl, ClassResourceSource crs);

  void addCacheCleaner(CacheCleaner cleaner);

  void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener);
}
