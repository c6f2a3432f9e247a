/*
 * Turns reported IDE names and Java version strings into fixed short forms, so values that differ
 * only in spelling or detail land in the same group.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

/**
 * Normalizes certain values to be more predictable/static for consistent formatting.
 */
public class StatisticsNormalizationUtil {

  private static final Map<String, String> ideNameNormalizationMap = new HashMap<String, String>();

  static {
    ideNameNormalizationMap.put("intellij10", "intellij");
    ideNameNormalizationMap.put("intellij12", "intellij");
    ideNameNormalizationMap.put("intellij13", "intellij");
    ideNameNormalizationMap.put("intellij14", "intellij");
    ideNameNormalizationMap.put("idea", "intellij");
  }

  /**
   * Lowercases the name and maps known aliases to one value: "IntelliJ13" becomes "intellij13" and
   * then "intellij", while "Eclipse" is only lowercased to "eclipse"; null returns null.
   */
  public static String normalizeIdeName(String ideName) {
    if (ideName == null) {
      return null;
    }
    ideName = ideName.toLowerCase();
    String result = ideNameNormalizationMap.get(ideName);
    if (result == null) {
      result = ideName;
    }
    return result;
  }

  /**
   * The Java major version of a "java.version" value: "1.8.0_292" gives "8", "17.0.2" gives "17".
   */
  public static String normalizeJavaMajor(String javaVersion) {
    if (javaVersion == null) {
      return null;
    }
    // Drops the leading "1." of old-style versions so the major number comes first.
    String version = javaVersion.startsWith("1.") ? javaVersion.substring(2) : javaVersion;
    int end = 0;
    // Counts leading digits: "8.0_292" stops at the dot, giving end=1.
    while (end < version.length() && Character.isDigit(version.charAt(end))) {
      end++;
    }
    // If there is no leading digit, the input is returned unchanged: "ea" gives "ea" and "1.x"
    // gives "1.x".
    return end == 0 ? javaVersion : version.substring(0, end);
  }
}
