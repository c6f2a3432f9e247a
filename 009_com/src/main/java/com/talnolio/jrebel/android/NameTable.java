package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.runtime.util.StringCache;

import java.util.Map;

/**
 * The shared strings read as the parts of a signature: a name, or the parameter list of a descriptor.
 */
public class NameTable extends StringCache {

  public NameTable(Map<String, Integer> indices) {
    super(indices);
  }

  public String getName(Integer index) {
    return getString(index);
  }

  public String getDescriptor(Integer[] indices) {
    StringBuilder sb = new StringBuilder("(");
    for (String s : getStrings(indices)) {
      sb.append(s);
    }
    return sb.append(')').toString();
  }
}
