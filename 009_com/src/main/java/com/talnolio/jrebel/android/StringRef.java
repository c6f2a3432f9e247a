package com.talnolio.jrebel.android;

/**
 * An entry of the binary XML string pool: its index, its value and the framework resource id of an attribute name (0 if none).
 */
public final class StringRef {
  public final int index;
  public final String value;
  public long resourceId;

  public StringRef(int index, String value) {
    this.index = index;
    this.value = value;
  }
}
