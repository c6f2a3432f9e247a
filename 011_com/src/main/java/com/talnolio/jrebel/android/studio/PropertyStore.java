package com.talnolio.jrebel.android.studio;

/**
 * Storage for plugin and IDE properties.
 */
public interface PropertyStore {
  /**
   * @param name Name of a property.
   * @return value of a property, or null if not found.
   */
  String getProperty(String name);

  /**
   * Counterpart of getProperty, which reads the value back under the same name.
   */
  void setProperty(String name, String value);
}
