/*
 * Free-form user properties held as one Properties object, with listener registration and cloning
 * or copying values from another instance. Registered listeners receive a Properties argument
 * through customPropertiesChanged, the same type that setCustomProperties accepts.
 */
package com.talnolio.jrebel.conf.bus.agent;

import java.util.Properties;

/**
 * Custom configuration by user.
 */
public interface CustomConfig {

  // ----------------------------------------------------------------
  // Properties
  // ----------------------------------------------------------------

  Properties getCustomProperties();
  void setCustomProperties(Properties values);
  
  // ----------------------------------------------------------------
  // Listeners
  // ----------------------------------------------------------------
  
  void addListener(CustomConfigListener listener);
  void removeListener(CustomConfigListener listener);
  
  // ----------------------------------------------------------------
  // Others
  // ----------------------------------------------------------------
  
  Object clone();
  void readValuesFrom(CustomConfig config);

}
