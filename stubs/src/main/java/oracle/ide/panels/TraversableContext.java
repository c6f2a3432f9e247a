package oracle.ide.panels;

import oracle.javatools.data.PropertyStorage;

/** Stand-in for JDeveloper's TraversableContext: what a settings page edits (the preferences, or a project). */
public class TraversableContext {
  private final PropertyStorage propertyStorage;

  public TraversableContext(PropertyStorage propertyStorage) {
    this.propertyStorage = propertyStorage;
  }

  public PropertyStorage getPropertyStorage() {
    return propertyStorage;
  }
}
