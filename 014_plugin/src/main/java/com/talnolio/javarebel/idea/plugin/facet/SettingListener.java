/*
 * Single-method callback whose onChange takes no arguments and returns nothing.
 */
package com.talnolio.javarebel.idea.plugin.facet;

public interface SettingListener {
  void onChange();
}
