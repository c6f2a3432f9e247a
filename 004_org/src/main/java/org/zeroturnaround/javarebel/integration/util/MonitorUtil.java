package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks that the current thread is inside an operation (by key), so that code it reaches can tell. Calls nest.
 */
public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> active = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Integer count = active.get().get(key);
    active.get().put(key, count == null ? 1 : count + 1);
  }

  public static void exit(String key) {
    Integer count = active.get().get(key);
    if (count == null || count <= 1) {
      active.get().remove(key);
    } else {
      active.get().put(key, count - 1);
    }
  }

  public static boolean isActive(String key) {
    return active.get().containsKey(key);
  }
}
