package com.talnolio.jrebel.conf.bus.agent;

import java.util.Properties;

/**
 * Listens for custom configuration changes.
 * 
 * @see CustomConfig
 */
public interface CustomConfigListener {

  /**
   * Receives the custom properties as they stand after a change.
   */
  void customPropertiesChanged(Properties properties);    
}
