package com.talnolio.jrebel.android.studio;

/**
 * A source of properties (system properties, a properties file) that the adapters read values from.
 */
public interface PropertiesReader {
  String getProperty(String name);
}
