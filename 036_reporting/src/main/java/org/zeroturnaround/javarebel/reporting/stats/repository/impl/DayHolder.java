package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

/**
 * One day of the statistics file. Its properties are read from the holder's tables only when asked for.
 */
class DayHolder {
  final int id;
  final long[] fieldData = new long[DailyFieldId.values().length];
  int propertiesIndex = -1;
  Map<String, String> properties;

  DayHolder(int id) {
    this.id = id;
  }

  void initProperties(StatsHolder holder) {
    if (properties != null) {
      return;
    }
    properties = new HashMap<String, String>();
    if (propertiesIndex >= 0) {
      int[] pairs = holder.propertiesTable[propertiesIndex];
      for (int i = 0; i + 1 < pairs.length; i += 2) {
        properties.put(holder.stringTable[pairs[i]], holder.stringTable[pairs[i + 1]]);
      }
    }
  }
}
