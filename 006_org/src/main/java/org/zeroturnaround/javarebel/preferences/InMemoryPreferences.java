/*
 * Keeps preferences in a plain map held only in memory. Snapshots copy the map, and transactions
 * replace it with the transaction's result.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryPreferences extends AbstractPreferences {
  private Map<String, byte[]> map;

  public InMemoryPreferences() {
    map = new HashMap<String, byte[]>();
  }

  /**
   * Stores the given map itself rather than a copy, so changes made through either reference are
   * shared.
   */
  public InMemoryPreferences(Map<String, byte[]> map) {
    this.map = map;
  }
  
  public List<String> keys() {
    return new ArrayList<String>(map.keySet());
  }

  public boolean containsKey(String name) {
    return map.containsKey(name);
  }

  public byte[] getBytes(String key) {
    return map.get(key);
  }

  public PreferencesSnapshot snapshot() {
    return new PreferencesSnapshot(new InMemoryPreferences(new HashMap<String, byte[]>(map)));
  }

  @Override
  protected void doClear() {
    map.clear();
  }

  @Override
  protected void doRun(PreferencesTransaction op) {
    // apply builds and returns a new map, so a transaction that aborts partway leaves the current
    // map untouched.
    map = op.apply(map);
  }

  @Override
  public String toString() {
    return String.valueOf(map);
  }
}
