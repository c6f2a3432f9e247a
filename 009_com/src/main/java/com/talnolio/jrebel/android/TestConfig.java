package com.talnolio.jrebel.android;

import java.nio.file.Path;

/**
 * Settings of a test run (-DtestRunnerPort, -DtestApk ...).
 */
public final class TestConfig {
    public Integer testRunnerPort;
    public boolean startActivity;
    public boolean enableReloading;
    public Path testApk;
    public Path testJar;
}
