/*
 * Keeps a map of free-form properties and notifies registered listeners, in registration order,
 * each time the map's contents are replaced. The class is itself a listener, and its
 * customPropertiesChanged relays the event to the registered ones.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.CustomConfig;
import com.talnolio.jrebel.conf.bus.agent.CustomConfigListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CustomConfigImpl implements CustomConfig, CustomConfigListener {

  public Object clone() {
    // The copy gets its own Properties holding the same entries and starts with no listeners.
    CustomConfigImpl clone = new CustomConfigImpl();
    clone.customProperties = new Properties();
    clone.customProperties.putAll(this.customProperties);
    return clone;
  }
  
  public void readValuesFrom(CustomConfig copy) {
    setCustomProperties(copy.getCustomProperties());
  }

  public Properties getCustomProperties() {
    return customProperties;
  }

  public void setCustomProperties(Properties properties) {
    // The stored map object stays the same; its contents are cleared and refilled. Listeners
    // receive the argument rather than the stored map, and a null argument fails in putAll after
    // the clear.
    this.customProperties.clear();
    this.customProperties.putAll(properties);
    customPropertiesChanged(properties);
  }

  public void addListener(CustomConfigListener listener) {
    listeners.add(listener);
  }

  public void removeListener(CustomConfigListener listener) {
    listeners.remove(listener);
  }

  /**********************************************************
   * LISTENER METHODS
   **********************************************************/

  public void customPropertiesChanged(Properties properties) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      ((CustomConfigListener) it.next()).customPropertiesChanged(properties);
    }
  }

  private Properties customProperties = new Properties();

  private List listeners = new ArrayList();
}
