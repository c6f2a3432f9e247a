package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

public final class BuildConfig extends BooleanHolder {
    public Path projectRoot;
    public Path layoutFile;
    public Path licenseFile;

    public AgentConfig agentConfig = new AgentConfig();
    public DeviceTarget device;
    public String activity;
    public String serviceId;
    public String moduleGradlePath;
    public Path appDataDir;
    public Path logsDir;
    public Path jrebelAndroidHomeDir;
    public LogLevel logLevel;
    public boolean transferLogcat;
    public boolean clearLogsOnStart;
    public boolean keepWorkFiles;
    public boolean enableDebuggerIntegration;
    public boolean traceInnerClasses;
    public Boolean enableMetrics;
    public String metricsUrl;             // the metrics (Segment) endpoint; no metrics are sent without it
    public boolean runParallel;
    public Path triggerFile;
    public ClassDumper classDump;
    public Integer ideCommunicationPort;
    public boolean attachDebugger;
    public boolean ideNotifyCrashes;
    public String dexJavaMaxHeapSize;
    public boolean showTimeline;
    public boolean sendTimeline;
    public String timelineUrl;            // the timeline (S3) endpoint; no timeline is uploaded without it
    public boolean enableAnonymousTimeline;

    public boolean useEmbeddedGradle;
    public ClassNameFilter extraOptions;
    public Boolean experimental;
    public Boolean enablePreparingRestarts;
    public String applicationBuildVariant;
    public boolean waitApplicationStartup;

    public TestConfig testConfig = new TestConfig();

    public Map<String, String> fileProperties;   // holds original values read from file
    public Collection<String> removedProperties; // holds names of removed properties
}
