package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the constructors of the reloadable classes; the generated constructor code passes these numbers.
 */
public class ConstructorCache implements java.io.Serializable {

  public final Map<Integer, ConstructorCacheEntry> entries = new HashMap<Integer, ConstructorCacheEntry>();

  public ConstructorCacheEntry getEntry(int index) {
    return entries.get(index);
  }

  public ConstructorCacheEntry findEntry(String owner, String desc) {
    for (ConstructorCacheEntry entry : entries.values()) {
      if (entry.getProxyClassName().replace('.', '/').equals(owner.replace('.', '/')) && entry.getConDesc().equals(desc)) {
        return entry;
      }
    }
    return null;
  }

  /** Other constructor descriptors of a class ("owner" + desc) that resolve to a numbered constructor. */
  public final Map<String, Integer> aliases = new HashMap<String, Integer>();

  public ConstructorCacheEntry get(String owner, String desc) {
    return findEntry(owner, desc);
  }

  /** Numbers a constructor that has no number yet. */
  public synchronized void add(ConstructorCacheEntry entry) {
    if (findEntry(entry.getProxyClassName(), entry.getConDesc()) == null) {
      entries.put(entries.size(), entry);
    }
  }

  public void addEntry(ConstructorCacheEntry entry) {
    add(entry);
  }

  public int idOf(ConstructorCacheEntry entry) {
    return indexOf(entry);
  }

  public Integer findId(String owner, String desc) {
    ConstructorCacheEntry entry = findEntry(owner, desc);
    return entry == null ? null : indexOf(entry);
  }

  public int indexOf(ConstructorCacheEntry entry) {
    for (Map.Entry<Integer, ConstructorCacheEntry> e : entries.entrySet()) {
      if (e.getValue() == entry) {
        return e.getKey();
      }
    }
    return -1;
  }
}
