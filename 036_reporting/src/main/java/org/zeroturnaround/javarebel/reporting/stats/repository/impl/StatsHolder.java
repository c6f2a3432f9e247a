package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Map;

/**
 * The content of the statistics file: common fields, the string table and property tables the days point into, and the days.
 */
class StatsHolder {
  long[] commonData;
  String[] stringTable;
  int[][] propertiesTable;
  Map<Integer, DayHolder> dayTable;
}
