package org.zeroturnaround.jrebel.client.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A custom JRebel property: a key and its value in jrebel.properties. */
public class Property {
  private volatile String key;
  private volatile String value;
  private final List<IPropertyChangedListener> listeners = new CopyOnWriteArrayList<IPropertyChangedListener>();

  public Property(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    for (IPropertyChangedListener listener : listeners) {
      listener.propertyChanged(this);
    }
  }

  public void addPropertyChangedListener(IPropertyChangedListener listener) {
    listeners.add(listener);
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
