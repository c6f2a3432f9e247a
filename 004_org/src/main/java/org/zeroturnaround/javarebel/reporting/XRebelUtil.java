/*
 * Collects the promotion shown and clicked preference values into a map for reporting.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;

public class XRebelUtil {

  public static final String XREBEL_PROMOTION_SHOWN_KEY = "promotion.xrebel-notification.shown";
  public static final String XREBEL_PROMOTION_CLICKED_KEY = "promotion.xrebel-notification.clicked";

  /**
   * Returns a new map that holds only the keys with a stored value; an absent key is left out
   * rather than mapped to null, so the map may be empty.
   */
  public static Map<String, String> getXRebelStats(ReadOnlyPreferences preferences) {
    Map<String, String> map = new HashMap<String, String>();
    String clicked = preferences.get(XREBEL_PROMOTION_CLICKED_KEY);
    String shown = preferences.get(XREBEL_PROMOTION_SHOWN_KEY);
    if (clicked != null) {
      map.put(XREBEL_PROMOTION_CLICKED_KEY, clicked);
    }
    if (shown != null) {
      map.put(XREBEL_PROMOTION_SHOWN_KEY, shown);
    }
    return map;
  }
}
