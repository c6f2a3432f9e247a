package oracle.ide.config;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

/** Stand-in for JDeveloper's Preferences: the IDE settings (kept for the session). */
public class Preferences implements PropertyStorage {
  private static final Preferences preferences = new Preferences();

  private final HashStructure properties = new HashStructure();

  public static Preferences getPreferences() {
    return preferences;
  }

  public HashStructure getProperties() {
    return properties;
  }
}
