package org.zeroturnaround.javarebel.reporting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.LazyInitMessageBackendDecorator;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Puts together the {@link Metrics} of a client: its preferences, metadata, licence, statistics and the interceptors
 * every message goes through. Messages are sent to the metrics endpoint (setting "rebel.mixpanel.url"); the register
 * message opens the register or thank-you page (BrowserController).
 */
public class MetricsBuilder {

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final Supplier<Licensing.SDKLicenseInfo> licenseInfo;
  private final MetricsStatistics statistics;
  private final List<MessageInterceptor> interceptors = new ArrayList<MessageInterceptor>();

  private MetricsBuilder(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      Supplier<Licensing.SDKLicenseInfo> licenseInfo, MetricsStatistics statistics) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.licenseInfo = licenseInfo;
    this.statistics = statistics;
  }

  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      Supplier<Licensing.SDKLicenseInfo> licenseInfo, MetricsStatistics statistics) {
    return new MetricsBuilder(preferences, userMetadata, jRebelMetadata, licenseInfo, statistics);
  }

  public MetricsBuilder addInterceptor(MessageInterceptor interceptor) {
    interceptors.add(interceptor);
    return this;
  }

  public Metrics build() {
    SegmentIOBackend backend = new SegmentIOBackend(statistics, preferences, "", new SegmentIOBackendSupplements());
    return new MetricsImpl(preferences, userMetadata, jRebelMetadata, licenseInfo, statistics,
        new LazyInitMessageBackendDecorator(backend),
        new LazyInitMessageBackendDecorator(new BrowserController(preferences, userMetadata)), interceptors);
  }
}
