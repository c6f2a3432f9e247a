/*
 * Freshness states, each flagged as usable or not; only NOT_VALID_YET is unusable.
 */
package com.talnolio.jrebel.android;

public enum Validity {
  NOT_VALID_YET(false),
  GOOD(true),
  OLD(true);

  public final boolean usable;

  private Validity(boolean ready) {
    usable = ready;
  }
}
