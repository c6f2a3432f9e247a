/*
 * Writes one reload's report into analytics properties: where it came from, how many items
 * changed, the transfer size and the time spent in each phase. Gradle task timings are written one
 * per entry.
 */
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
    // The source is written only when known, so the key is absent otherwise.
    if (report.reloadedFrom != null) {
      properties.put("Reloaded from", report.reloadedFrom);
    }
    // Dex changes and changed classes are added into one count.
    properties.put("Updated Classes", report.dexChanges + report.changedClasses);
    properties.put("Updated R Classes", report.addedClasses);
    properties.put("Updated Android Resources", report.changedAndroidResources);
    properties.put("Updated Class Path Resources", report.changedClassPathResources);
    PropsUtil.put(properties, "Archive Size", report.transferSize);
    properties.put("Time Reacting", report.reactedMillis);
    PropsUtil.put(properties, "Time Gradle", report.gradleMillis);
    properties.put("Time Service", report.serviceMillis);
    properties.put("Time Agent", report.agentMillis);
    properties.put("Time Transfer", report.transferMillis);
    properties.put("Time Total", report.totalMillis);
    PropsUtil.put(properties, "Time Service Classes", report.classesMillis);
    PropsUtil.put(properties, "Time Service Android Resources", report.androidResourcesMillis);
    PropsUtil.put(properties, "Time Service Class Path Resources", report.classPathResourcesMillis);
    PropsUtil.put(properties, "Time Service Dex", report.dexMillis);
    PropsUtil.put(properties, "Time Service Resource Package", report.resourcePackageMillis);
    PropsUtil.put(properties, "Time Service Package", report.packageMillis);
    PropsUtil.put(properties, "Time Service Other", report.otherMillis);
    // Unlike GradleStatsReporter, this loop neither skips entries by their report flag nor sums by
    // type. Each timing's timeMs goes under "Time Gradle " plus its type.
    if (report.timings != null) {
      for (Timing t : report.timings) {
        properties.put("Time Gradle " + t.type, t.timeMs);
      }
    }
  }
}
