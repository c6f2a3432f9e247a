/*
 * Stand-in for the JRebel agent's API: the agent's settings (rebel.* system properties).
 */
package org.zeroturnaround.javarebel;

public interface Configuration {

  String getProperty(String key);

  boolean getBoolean(String key);

  boolean getBoolean(String key, boolean defaultValue);

  /** Milliseconds between two checks of the same file. */
  int getCheckInterval();

  boolean isPluginEnabled(String pluginId);
}
