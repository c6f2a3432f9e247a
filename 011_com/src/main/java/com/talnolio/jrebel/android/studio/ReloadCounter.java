/*
 * Keeps a reload count as a string in the IDE's application-level properties.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;

/**
 * Counts reloads persistently within the IDE.
 */
public class ReloadCounter {
  /**
   * Increments the counter.
   */
  public static void increment() {
    // Starting from a missing or unparsable value, the first call stores 1.
    int count = getCount() + 1;
    PropertiesComponent.getInstance().setValue("JRebelAndroidPlugin.ReloadCounter", String.valueOf(count));
  }

  public static int getCount() {
    String value = PropertiesComponent.getInstance().getValue("JRebelAndroidPlugin.ReloadCounter");
    try {
      // A missing value is null, which also throws NumberFormatException, so it counts as 0.
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
