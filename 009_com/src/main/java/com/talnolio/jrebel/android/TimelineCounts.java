package com.talnolio.jrebel.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how many timelines of each type have been uploaded.
 */
public class TimelineCounts {

  /** Timeline type to counter. */
  public Map<String, Integer> counts = new HashMap<String, Integer>();

}
