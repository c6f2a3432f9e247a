/*
 * Stand-in for the JRebel agent's API: reloads classes whose class files changed and tells the listeners.
 */
package org.zeroturnaround.javarebel;

public interface Reloader {

  /** Whether the agent can reload the class (its class file lies in a directory). */
  boolean isReloadableClass(Class<?> klass);

  /** Reloads the class when its class file changed since it was (re)loaded; true if it did. */
  boolean checkAndReload(Class<?> klass);

  void addClassReloadListener(ClassEventListener listener);

  void removeClassReloadListener(ClassEventListener listener);

  void addClassLoadListener(ClassEventListener listener);

  void removeClassLoadListener(ClassEventListener listener);
}
