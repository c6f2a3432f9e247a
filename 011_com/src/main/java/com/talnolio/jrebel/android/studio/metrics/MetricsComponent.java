/*
 * Builds and holds the metrics client and crash reporter for the IDE plugin, but only once a trial
 * license is applied or a key arrives through setTemporaryFreeMetrics, and only when the user's
 * arguments allow metrics. Both paths lead into initMetrics. It rebuilds the pair when the license
 * key changes, attaches user properties when a license is given, and records an upgrade by
 * comparing the running version with the one VersionTracker stored. Every method that changes
 * state synchronizes on the instance, while the getters read the fields without locking. One
 * static single-thread executor serves crash reporting and callers of getMetricsExecutor, and
 * close shuts it down after passing the metrics shutdown to a separate thread.
 */
package com.talnolio.jrebel.android.studio.metrics;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.jrebel.android.studio.args.StudioArguments;
import com.talnolio.jrebel.android.studio.IdeInfo;
import com.talnolio.jrebel.android.studio.LicenseChangeListener2;
import com.talnolio.jrebel.android.studio.JvmInfoMetric;
import com.talnolio.jrebel.android.studio.UserProperties;
import com.talnolio.jrebel.android.studio.ZeroIdProperties;
import com.talnolio.jrebel.android.studio.BuildInfo;
import com.talnolio.jrebel.android.studio.CrashReporterFactory;
import com.talnolio.jrebel.android.studio.SystemInfoContributor;
import com.talnolio.jrebel.android.studio.MetricsFactory;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.metrics.crash.CrashReporter;
import com.zt.jrebel.android.version.JRebelVersion;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsComponent implements LicenseChangeListener2, Closeable {

  private static final Logger logger = LoggerFactory.getLogger(MetricsComponent.class);

  /**
   * Static, so every instance shares it. It goes to each crash reporter built in initMetrics and
   * to callers of getMetricsExecutor, and close shuts it down.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private final JRebelVersion version;

  private final StudioArguments arguments;

  private final VersionTracker versionTracker;

  /**
   * Stays null until initMetrics runs with metrics enabled, and close sets it back to null.
   */
  private IdeMetrics metrics = null;

  /**
   * Replaced together with metrics whenever the license key changes; close leaves it set.
   */
  private CrashReporter crashReporter = null;

  public MetricsComponent(JRebelVersion version, StudioArguments arguments, VersionTracker versionTracker) {
    this.version = version;
    this.arguments = arguments;
    this.versionTracker = versionTracker;
  }

  /**
   * Returns null before a trial license or temporary key has arrived, when metrics are disabled by
   * arguments, and after close.
   */
  public IdeMetrics getMetricsOrNull() {
    return metrics;
  }

  public CrashReporter getCrashReporterOrNull() {
    return crashReporter;
  }

  /**
   * Only the new license is used; the old one is passed in but ignored.
   */
  @Override
  public synchronized void onLicenseChange(LicenseWrapper oldLicense, LicenseWrapper newLicense) {
    applyLicense(newLicense);
  }

  /**
   * A non-trial license leaves the current state as it is, so a client built for an earlier trial
   * key keeps running.
   */
  private synchronized void applyLicense(LicenseWrapper newLicense) {
    if (newLicense.isTrial()) {
      initMetrics(newLicense, newLicense.getLicenseKey());
    }
  }

  /**
   * Starts metrics from a bare key with no license, so no user properties are attached. A later
   * call with a different key replaces the client.
   */
  public synchronized void setTemporaryFreeMetrics(String licenseKey) {
    initMetrics(null, licenseKey);
  }

  private synchronized void initMetrics(LicenseWrapper license, String licenseKey) {
    if (!arguments.metrics()) {
      logger.debug("Not initializing metrics, explicitly disabled by user.");
      return;
    }

    // (Re)create the metrics when none exist yet or the license key has changed
    if (metrics == null || !metrics.getLicenseKey().equals(licenseKey)) {
      // The crash reporter is built first because MetricsFactory takes it as input, and it runs
      // its work on the shared static executor.
      crashReporter = CrashReporterFactory.create(licenseKey, new BuildInfo("IDE", version), executor);
      metrics = MetricsFactory.create(crashReporter, licenseKey, new IdeInfo(ApplicationInfo.getInstance()));
      metrics.addContributors(new JvmInfoMetric(), new SystemInfoContributor(version, null));
    }

    // These properties are added on every call that carries a license, including calls where the
    // existing client was reused because the key matched.
    if (license != null) {
      metrics.addProperties(new UserProperties(license));
      metrics.addProperties(new ZeroIdProperties(license));
    }

    // Runs on every enabled call, not only on a rebuild. If the store holds 1.0 and the running
    // version is 1.1, the store is updated to 1.1 and an upgrade from 1.0 is tracked. With nothing
    // stored, the version is saved but no upgrade is tracked.
    JRebelVersion savedVersion = versionTracker.getCurrentVersion();
    if (!version.equals(savedVersion)) {
      versionTracker.saveVersion(version);
      if (savedVersion != null) {
        metrics.trackUpgradeFrom(savedVersion);
      }
    }
  }

  public JRebelVersion getVersion() {
    return version;
  }

  /**
   * Delegates to the tracker, which returns null when the first-installed slot has not been
   * written.
   */
  public JRebelVersion getFirstInstalledVersion() {
    return versionTracker.getFirstInstalledVersion();
  }

  public ExecutorService getMetricsExecutor() {
    return executor;
  }

  /**
   * Metrics are closed on their own throwaway thread so this method does not wait for it. The
   * shared executor then gets a three-second wait before shutdownNow interrupts whatever it is
   * still running. Because the executor is static, it rejects new work for every instance once
   * this has run.
   */
  @Override
  public synchronized void close() {
    if (metrics != null) {
      closeAsync(metrics);
      metrics = null;
    }

    try {
      executor.awaitTermination(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      logger.debug("Stopping metrics executor interrupted", e);
    }
    executor.shutdownNow();
  }

  /**
   * Each call creates a single-thread executor. Calling shutdown right after submit lets the
   * queued close finish and then lets the thread end.
   */
  private void closeAsync(final Closeable closeable) {
    ExecutorService threadPool = Executors.newSingleThreadExecutor();
    threadPool.submit(() -> closeQuietly(closeable));
    threadPool.shutdown();
  }

  /**
   * IOUtils.closeQuietly swallows the IOException from close, so a failed metrics shutdown is not
   * reported.
   */
  private static void closeQuietly(final Closeable closeable) {
    IOUtils.closeQuietly(closeable);
  }
}
