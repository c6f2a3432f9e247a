package com.talnolio.jrebel.android;

/**
 * Sizes, times and native library counts of an install, for the metrics.
 */
public final class EventLog {
    public Long archiveSizeOriginal;
    public Long archiveSizeInstall;
    public Long timeInstallCreate;
    public Long timeInstallInstall;
    public Long timeInstallStart;
    public Long timeInstallTotal;
    public Integer nativeLibraries;
    public Integer whitelistedNativeLibraries;
    public int soCount;
    public int nativeLibCount;
}
