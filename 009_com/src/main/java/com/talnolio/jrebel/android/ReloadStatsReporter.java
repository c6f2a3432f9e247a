package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;
import com.zt.jrebel.android.ide.spi.json.Timing;

public final class ReloadStatsReporter implements PropsEnricher {

  private final ReloadReport report;

  public ReloadStatsReporter(ReloadReport r) {
    this.report = r;
  }

  @Override
  public final void enrich(Props properties) {
    if (report.reloadedFrom != null) {
      properties.put("Reloaded from", report.reloadedFrom);
    }
    properties.put("Updated Classes", report.dexChanges + report.changedClasses);
    properties.put("Updated R Classes", report.addedClasses);
    properties.put("Updated Android Resources", report.changedAndroidResources);
    properties.put("Updated Class Path Resources", report.changedClassPathResources);
    PropsUtil.put(properties, "Archive Size", report.transferSize);
    properties.put("Time Reacting", report.reactingTime);
    PropsUtil.put(properties, "Time Gradle", report.gradleTime);
    properties.put("Time Service", report.serviceTime);
    properties.put("Time Agent", report.agentTime);
    properties.put("Time Transfer", report.transferTime);
    properties.put("Time Total", report.totalTime);
    PropsUtil.put(properties, "Time Service Classes", report.serviceClassesTime);
    PropsUtil.put(properties, "Time Service Android Resources", report.serviceAndroidResourcesTime);
    PropsUtil.put(properties, "Time Service Class Path Resources", report.serviceClassPathResourcesTime);
    PropsUtil.put(properties, "Time Service Dex", report.serviceDexTime);
    PropsUtil.put(properties, "Time Service Resource Package", report.serviceResourcePackageTime);
    PropsUtil.put(properties, "Time Service Package", report.servicePackageTime);
    PropsUtil.put(properties, "Time Service Other", report.serviceOtherTime);
    if (report.timings != null) {
      for (Timing t : report.timings) {
        properties.put("Time Gradle " + t.type, t.timeMs);
      }
    }
  }
}
