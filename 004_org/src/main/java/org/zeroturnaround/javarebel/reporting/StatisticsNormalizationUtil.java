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
}
