package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.util.Map;

/**
 * Counters kept across restarts: common fields and per-day fields (days since the epoch, UTC) with daily properties.
 */
public interface StatisticsRepository {

  long getCommonField(CommonFieldId fieldId);

  void setCommonField(CommonFieldId fieldId, long value);

  void incrementCommonField(CommonFieldId fieldId, long value);

  long getDailyField(long daysSinceEpoch, DailyFieldId fieldId, long defaultValue);

  void setDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value);

  void incrementDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value);

  void setDailyProperties(long daysSinceEpoch, Map<String, String> properties);

  boolean commit();
}
