package org.zeroturnaround.javarebel.reporting.model;

/** What reports say about the JRebel agent that collects the metrics. */
public class JRebelMetadata {
  public final String core;
  public final String version;
  public final String logLevel;
  public final String agentType;

  public JRebelMetadata(String core, String version, String logLevel, String agentType) {
    this.core = core;
    this.version = version;
    this.logLevel = logLevel;
    this.agentType = agentType;
  }
}
