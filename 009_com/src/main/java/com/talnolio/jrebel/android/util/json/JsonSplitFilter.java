/*
 * Plain JSON-bound pair of kind and value, returned unchanged through the ApkFilter getters,
 * possibly null.
 */
package com.talnolio.jrebel.android.util.json;

import com.talnolio.jrebel.android.ApkFilter;

public class JsonSplitFilter implements ApkFilter {
  public String kind;
  public String value;

  @Override
  public String getKind() {
    return kind;
  }

  @Override
  public String getValue() {
    return value;
  }
}
