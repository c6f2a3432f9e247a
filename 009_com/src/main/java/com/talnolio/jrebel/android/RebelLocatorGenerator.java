package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;

/**
 * Writes the locator class of the app's reloadable classes: instrumented code finds the app's RebelRuntime in it.
 */
public final class RebelLocatorGenerator {

  private RebelLocatorGenerator() {
  }

  public static void generateLocator(EntryOutput destination) {
    destination.writeEntry(RebelRuntime.REBEL_LOCATOR_NAME + ".class", AccessorGenerator.generateLocator(RebelRuntime.REBEL_LOCATOR_NAME));
  }
}
