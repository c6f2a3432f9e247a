/*
 * Stand-in for the JRebel agent's API: hands out the agent's Configuration, read from the system properties:
 * rebel.check_interval (ms, default 1000), rebel.<plugin id> (false turns a plug-in off).
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final Configuration INSTANCE = new Configuration() {
    public String getProperty(String key) {
      return System.getProperty(key);
    }

    public boolean getBoolean(String key) {
      return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      String value = getProperty(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getCheckInterval() {
      return Integer.getInteger("rebel.check_interval", 1000);
    }

    public boolean isPluginEnabled(String pluginId) {
      return getBoolean("rebel." + pluginId, true);
    }
  };

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
