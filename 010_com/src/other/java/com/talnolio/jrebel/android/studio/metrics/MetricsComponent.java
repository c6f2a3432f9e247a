/*
 * Keeps one metrics instance and one crash reporter, both keyed by the activated license's
 * identifier or by a temporary hash. It rebuilds them only when the key changes, tracks license
 * events, and records version upgrades against the last version stored in IDE properties. All
 * state changes and close are synchronized on the instance. A static single-thread executor serves
 * the crash reporters and is exposed to callers; close shuts it down.
 */
package com.talnolio.jrebel.android.studio.metrics;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.jrebel.android.studio.Closer;
import com.talnolio.jrebel.android.studio.IdeInfoProvider;
import com.talnolio.jrebel.android.studio.VersionStorage;
import com.talnolio.jrebel.android.studio.LicenseChangeListener;
import com.talnolio.jrebel.android.studio.MetricsEvent;
import com.talnolio.jrebel.android.studio.CrashReportContext;
import com.talnolio.jrebel.android.studio.CrashReporterFactory;
import com.talnolio.jrebel.android.studio.MetricsConfig;
import com.talnolio.jrebel.android.studio.MetricsFactory;
import com.talnolio.jrebel.android.studio.MetricsHandler;
import com.talnolio.jrebel.android.studio.LicenseEvent;
import com.talnolio.jrebel.android.studio.LogFactory;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.metrics.crash.CrashReporter;
import com.zt.jrebel.android.version.JRebelVersion;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class MetricsComponent implements LicenseChangeListener, Closeable {

  private static final Logger LOGGER = LogFactory.getLogger(MetricsComponent.class);

  /**
   * Static, so every instance shares it, and close on any instance shuts it down for all; after
   * that it rejects new tasks.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private final JRebelVersion version;
  /**
   * Null until the first activated license or temporary hash arrives, and again after close, so
   * callers must handle a null from getMetricsOrNull.
   */
  private IdeMetrics metrics = null;
  private CrashReporter crashReporter = null;

  public MetricsComponent(JRebelVersion version) {
    this.version = version;
  }

  public IdeMetrics getMetricsOrNull() {
    return metrics;
  }

  public CrashReporter getCrashReporterOrNull() {
    return crashReporter;
  }

  @Override
  public synchronized void onLicenseChange(LicenseWrapper oldLicense, LicenseWrapper newLicense) {
    updateLicense(newLicense);
  }

  private synchronized void updateLicense(LicenseWrapper newLicense) {
    // A license that is not activated is ignored, so the existing metrics and key stay as they
    // are.
    if (newLicense.isActivated()) {
      updateMetrics(newLicense, newLicense.getIdentifier());
    }
  }

  public synchronized void setTemporaryFreeMetrics(final String firstHash) {
    // A null license skips license event tracking, but the key check and the version check still
    // run.
    updateMetrics(null, firstHash);
  }

  private synchronized void updateMetrics(final LicenseWrapper newLicense, String key) {
    // recreate the reporters only when the key changes
    if (metrics == null || !metrics.getKey().equals(key)) {
      crashReporter = CrashReporterFactory.create(key, new CrashReportContext("IDE", key, version), executor);
      metrics = MetricsFactory.create(crashReporter, key, new IdeInfoProvider(ApplicationInfo.getInstance()));
      metrics.initialize(new MetricsHandler(), new MetricsConfig(version, null));
    }

    if (newLicense != null) metrics.track(new MetricsEvent[]{new LicenseEvent(newLicense)});

    PropertiesComponent properties = PropertiesComponent.getInstance();
    // On the first run the stored version is null, so the current version is saved without an
    // upgrade event. After a move from 1.0 to 1.1, trackUpgrade(1.0) is sent once; afterwards the
    // stored version matches and nothing more is sent.
    JRebelVersion previousVersion = VersionStorage.getLastVersion(properties);
    if (!version.equals(previousVersion)) {
      VersionStorage.setLastVersion(version, properties);
      if (previousVersion != null) metrics.trackUpgrade(previousVersion);
    }
  }

  public JRebelVersion getVersion() {
    return version;
  }

  public JRebelVersion getFirstInstalledVersion() {
    return VersionStorage.getFirstInstalledVersion(PropertiesComponent.getInstance());
  }

  public ExecutorService getMetricsExecutor() {
    return executor;
  }

  @Override
  public synchronized void close() {
    if (metrics != null) {
      // Closing runs on a separate executor, so it neither blocks under this lock nor queues
      // behind the shared executor that is shut down next.
      closeAsync(metrics);
      metrics = null;
    }

    try {
      // No shutdown is requested before this wait, so it blocks for the full 3 seconds;
      // shutdownNow then interrupts running work and drops queued tasks.
      executor.awaitTermination(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      LOGGER.b("Stopping metrics executor interrupted", e);
    }
    executor.shutdownNow();
  }

  private void closeAsync(final Closeable closeable) {
    final ExecutorService exec = Executors.newSingleThreadExecutor();
    exec.submit(new Runnable() {
      @Override
      public void run() {
        Closer.closeQuietly(closeable);
      }
    });
    // shutdown still lets the submitted close run, and it lets that executor's thread end
    // afterwards.
    exec.shutdown();
  }
}
