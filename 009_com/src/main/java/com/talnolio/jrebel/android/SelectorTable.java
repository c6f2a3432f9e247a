package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.classinfo.SignatureKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers method signatures (name and descriptor) for the selector methods ("__jr_selector__" and the like). The
 * service fills it while it instruments; the device reads the same numbers from the reload metadata.
 */
public class SelectorTable {

  private final Map<SignatureKey, Integer> indices;
  private final Map<Integer, SignatureKey> keys = new HashMap<Integer, SignatureKey>();

  public SelectorTable() {
    this(new HashMap<SignatureKey, Integer>());
  }

  public SelectorTable(Map<SignatureKey, Integer> indices) {
    this.indices = indices;
    for (Map.Entry<SignatureKey, Integer> entry : indices.entrySet()) {
      keys.put(entry.getValue(), entry.getKey());
    }
  }

  public synchronized int indexOf(String name, String desc, OwnerResolver resolver) {
    SignatureKey key = new SignatureKey(name, desc, resolver);
    Integer index = indices.get(key);
    if (index == null) {
      index = indices.size();
      indices.put(key, index);
      keys.put(index, key);
    }
    return index;
  }

  public synchronized SignatureKey getKey(Integer index) {
    return keys.get(index);
  }
}
