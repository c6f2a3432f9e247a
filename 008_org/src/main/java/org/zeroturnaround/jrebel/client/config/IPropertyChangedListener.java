package org.zeroturnaround.jrebel.client.config;

/** Told when a custom property's value changes. */
public interface IPropertyChangedListener {

  void propertyChanged(Property property);
}
