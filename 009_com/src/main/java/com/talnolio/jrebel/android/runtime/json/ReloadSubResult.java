/*
 * Holds only the number of reloaded classes, referenced by ReloadResult.classes.
 */
package com.talnolio.jrebel.android.runtime.json;

public class ReloadSubResult {
   public int reloadedCount;
}
