package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

public class LoadStatsReporter implements PropsEnricher {

  private final AgentLoadStats stats;

  public LoadStatsReporter(AgentLoadStats stats) {
    this.stats = stats;
  }

  @Override
  public void enrich(Props properties) {
    PropsUtil.put(properties, "Class Process Mode", stats.stage);
    PropsUtil.put(properties, "Archive Size Load", stats.startTime);
    PropsUtil.put(properties, "Time Load Restore", stats.agentStartTime);
    PropsUtil.put(properties, "Time Load Transfer", stats.resultTime);
    PropsUtil.put(properties, "Time Load Start", stats.endTime);
    PropsUtil.put(properties, "Found Load Bundles", stats.uploadedClasses);
    PropsUtil.put(properties, "Found Load Archives", stats.uploadedDex);
    PropsUtil.put(properties, "Time Store", stats.metadataTime);
    if (stats.instrumentStats != null) {
      PropsUtil.put(properties, "Found Application Classes", stats.instrumentStats.applicationClasses);
      PropsUtil.put(properties, "Found Library Classes", stats.instrumentStats.libraryClasses);
      PropsUtil.put(properties, "Metadata Size", stats.instrumentStats.metadataSize);
      PropsUtil.put(properties, "Created Application Dexes", stats.instrumentStats.applicationDexes);
      PropsUtil.put(properties, "Created Library Dexes", stats.instrumentStats.libraryDexes);
      PropsUtil.put(properties, "Time Load Instrument Classes", stats.instrumentStats.timeInstrumentClasses);
      PropsUtil.put(properties, "Time Load Instrument Classes Application", stats.instrumentStats.timeInstrumentClassesApplication);
      PropsUtil.put(properties, "Time Load Instrument Classes Libraries", stats.instrumentStats.timeInstrumentClassesLibraries);
      PropsUtil.put(properties, "Time Load Instrument Metadata", stats.instrumentStats.timeInstrumentMetadata);
      PropsUtil.put(properties, "Time Load Instrument Dex Application", stats.instrumentStats.timeInstrumentDexApplication);
      PropsUtil.put(properties, "Time Load Instrument Dex Libraries", stats.instrumentStats.timeInstrumentDexLibraries);
      PropsUtil.put(properties, "Time Load Instrument Package", stats.instrumentStats.timeInstrumentPackage);
      PropsUtil.put(properties, "Time Load Instrument Total", stats.instrumentStats.timeInstrumentTotal);
    }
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
