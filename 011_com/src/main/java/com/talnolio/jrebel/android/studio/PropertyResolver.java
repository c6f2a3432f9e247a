package com.talnolio.jrebel.android.studio;

/**
 * Reads a property from the first source that has it (the project's jrebel.properties, then the system properties).
 */
public class PropertyResolver implements PropertiesReader {
  private final PropertiesReader[] sources;

  public PropertyResolver(PropertiesReader... sources) {
    this.sources = sources;
  }

  @Override
  public String getProperty(String name) {
    for (PropertiesReader source : sources) {
      String value = source.getProperty(name);
      if (value != null) {
        return value;
      }
    }
    return null;
  }
}
