/*
 * Four service states in declared order, from warming up to ready.
 */
package com.talnolio.jrebel.android.studio;

public enum ServiceProgress {
  WARMING_UP,
  STARTING_UP,
  APPLYING_CHANGES,
  READY;
}
