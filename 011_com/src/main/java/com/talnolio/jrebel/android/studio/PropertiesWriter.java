package com.talnolio.jrebel.android.studio;

/**
 * A target of properties (the service's -D parameters) that the adapters write values to.
 */
public interface PropertiesWriter {
  void setProperty(String name, String value);
}
