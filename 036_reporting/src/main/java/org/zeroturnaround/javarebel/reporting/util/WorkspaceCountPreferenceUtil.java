package org.zeroturnaround.javarebel.reporting.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.Time;

/**
 * The Eclipse workspaces JRebel was used in, kept in one preference as "workspace=lastUsedMillis" entries joined by ';'.
 */
public class WorkspaceCountPreferenceUtil {

  private static final long DAYS_30_MS = 30L * 24 * 60 * 60 * 1000;

  public static Map<String, Long> parseWorkspacesLastUsed(String value) {
    Map<String, Long> result = new LinkedHashMap<String, Long>();
    for (String entry : value.split(";")) {
      int eq = entry.lastIndexOf('=');
      if (eq > 0) {
        try {
          result.put(entry.substring(0, eq), Long.parseLong(entry.substring(eq + 1).trim()));
        } catch (NumberFormatException e) {
          // skip the entry
        }
      }
    }
    return result;
  }

  public static int getWorkspacesUsedInLast30Days(Map<String, Long> workspaces) {
    long since = Time.currentTimeMillis() - DAYS_30_MS;
    int count = 0;
    for (Long lastUsed : workspaces.values()) {
      if (lastUsed >= since) {
        count++;
      }
    }
    return count;
  }
}
