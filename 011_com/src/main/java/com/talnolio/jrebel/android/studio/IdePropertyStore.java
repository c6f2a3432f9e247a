/*
 * Adapts the IDE's PropertiesComponent to PropertyStore, passing names and values straight
 * through.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;

/**
 * {@link PropertyStore} of Android Studio and Intellij IDEA.
 */
public class IdePropertyStore implements PropertyStore{
  private final PropertiesComponent properties;

  public IdePropertyStore(PropertiesComponent properties) {
    this.properties = properties;
  }

  @Override
  public String getProperty(String name) {
    // Null when the property was never set, which matches the PropertyStore contract.
    return properties.getValue(name);
  }

  @Override
  public void setProperty(String name, String value) {
    properties.setValue(name, value);
  }
}
