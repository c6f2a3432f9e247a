/*
 * Copies agent load statistics into analytics properties under fixed report labels. The
 * instrumentation and load-result groups are written only when those sub-objects exist. Subclasses
 * such as GradleStatsReporter call this first and add their own keys.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

public class LoadStatsReporter implements PropsEnricher {

  private final AgentLoadStats stats;

  public LoadStatsReporter(AgentLoadStats stats) {
    this.stats = stats;
  }

  @Override
  public void enrich(Props properties) {
    // Each label is paired with the field shown beside it. For example, startTime is reported as
    // "Archive Size Load", so editing a pair changes what that label carries.
    PropsUtil.put(properties, "Class Process Mode", stats.stage);
    PropsUtil.put(properties, "Archive Size Load", stats.startTime);
    PropsUtil.put(properties, "Time Load Restore", stats.agentStartTime);
    PropsUtil.put(properties, "Time Load Transfer", stats.resultTime);
    PropsUtil.put(properties, "Time Load Start", stats.endTime);
    PropsUtil.put(properties, "Found Load Bundles", stats.uploadedClasses);
    PropsUtil.put(properties, "Found Load Archives", stats.uploadedDex);
    PropsUtil.put(properties, "Time Store", stats.metadataTime);
    // Instrumentation figures exist only when instrumentation ran; the whole group is skipped when
    // instrumentStats is null.
    if (stats.instrumentStats != null) {
      PropsUtil.put(properties, "Found Application Classes", stats.instrumentStats.appClassCount);
      PropsUtil.put(properties, "Found Library Classes", stats.instrumentStats.libClassCount);
      PropsUtil.put(properties, "Metadata Size", stats.instrumentStats.metadataSize);
      PropsUtil.put(properties, "Created Application Dexes", stats.instrumentStats.appDexCount);
      PropsUtil.put(properties, "Created Library Dexes", stats.instrumentStats.libDexCount);
      PropsUtil.put(properties, "Time Load Instrument Classes", stats.instrumentStats.classesTime);
      PropsUtil.put(properties, "Time Load Instrument Classes Application", stats.instrumentStats.appClassesTime);
      PropsUtil.put(properties, "Time Load Instrument Classes Libraries", stats.instrumentStats.libClassesTime);
      PropsUtil.put(properties, "Time Load Instrument Metadata", stats.instrumentStats.metadataTime);
      PropsUtil.put(properties, "Time Load Instrument Dex Application", stats.instrumentStats.appDexTime);
      PropsUtil.put(properties, "Time Load Instrument Dex Libraries", stats.instrumentStats.libDexTime);
      PropsUtil.put(properties, "Time Load Instrument Package", stats.instrumentStats.packagingTime);
      PropsUtil.put(properties, "Time Load Instrument Total", stats.instrumentStats.totalTime);
    }
    // Agent trim, optimize and other times are written only when a load result was recorded.
    if (stats.loadResult != null) {
      PropsUtil.put(properties, "Time Load Agent Trim", stats.loadResult.trimTime);
      PropsUtil.put(properties, "Time Load Agent Optimize", stats.loadResult.optimizeTime);
      PropsUtil.put(properties, "Time Load Agent Other", stats.loadResult.otherTime);
    }
    PropsUtil.put(properties, "Found Android Resources", stats.classCount);
    PropsUtil.put(properties, "Found Class Path Resources", stats.dexCount);
    PropsUtil.put(properties, "Time Load Android Resources", stats.totalTime);
    PropsUtil.put(properties, "Time Load Class Path Resources", stats.uploadTime);
  }
}
