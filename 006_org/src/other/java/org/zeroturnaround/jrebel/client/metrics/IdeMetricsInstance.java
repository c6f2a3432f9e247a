/*
 * Holds the one Metrics reporter used by the client code. The first getInstance call loads
 * LazyHolder, whose static initializer runs IdeMetricsInitializer.create exactly once; JVM class
 * initialization makes this thread-safe without locks. create builds the reporter from the stored
 * preferences, the client's user and product metadata, a license provider and four interceptors.
 * Those are a usage-reporting filter, a personal-data consent filter, an activation filter and a
 * debug logger. The license provider is consulted lazily, so it sees whatever license the watcher
 * holds at that moment.
 */
package org.zeroturnaround.jrebel.client.metrics;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.interceptors.AbstractFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.ActivatedFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.PIIConsentFilter;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public abstract class IdeMetricsInstance {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetricsInstance.class);

  /**
   * Initialization-on-demand holder: INSTANCE is built when getInstance first touches this class,
   * not when IdeMetricsInstance loads.
   */
  private static class LazyHolder {
    private static final Metrics INSTANCE = new IdeMetricsInitializer().create();
  }

  private IdeMetricsInstance() {}

  public static Metrics getInstance() {
    return LazyHolder.INSTANCE;
  }

  static class IdeMetricsInitializer {

    private IdeMetricsInitializer() {}

    private Metrics create() {
      Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

      // Preferences and settings are read once here, so the built reporter keeps these objects for
      // the rest of the process.
      return MetricsBuilder.getInstance(prefs, settings.getUserMetadata(), settings.getJRebelMetadata(),
        getLicenseProvider(), MetricsStatisticsProvider.getInstance())
        .addInterceptor(new IdeMetricsInstance.IdeMetricsInitializer.UsageReportingEnabledFilter())
        // personal information filter
        .addInterceptor(new PIIConsentFilter(prefs))
        .addInterceptor(new ActivatedFilter())
        .addInterceptor(new LoggingInterceptor())
        .build();
    }

    /**
     * Only logs the outcome of each send at debug level; it does not change or stop messages.
     */
    private static class LoggingInterceptor extends AroundInterceptor {

      @Override
      protected void afterSending(ReportMessage reportMessage) {
        log.debug("Metrics sending succeeded: {}", reportMessage);
      }

      @Override
      protected void onFailure(ReportMessage reportMessage, Exception e) {
        log.debug("Metrics send failed: {}", reportMessage, e);
      }
    }

    // filters out all messages except Register and ReportingConsent if usage reporting is disabled
    private static class UsageReportingEnabledFilter extends AbstractFilter {

      @Override
      protected boolean shouldDiscardMessage(ReportMessage message) {
        // A message is discarded only when it is neither Register nor ReportingConsent and usage
        // reporting is off. For example, ReportingConsent with reporting off is kept, any type
        // with reporting on is kept, and other types with reporting off are dropped.
        return message.getType() != MessageType.Register && message.getType() != MessageType.ReportingConsent
          && !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
      }
    }

    private SDKLicenceInfoProvider getLicenseProvider() {
      // A method reference rather than a value, so getLicenceInfo runs on every lookup and
      // reflects license changes after the reporter is built.
      return this::getLicenceInfo;
    }

    @NotNull
    public Licensing.SDKLicenseInfo getLicenceInfo() {
      Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
      // With no recorded license info, or info that is not valid, a stand-alone info carrying only
      // the installation GUID is returned, so the result is never null.
      if (info == null || !info.isValid()) {
        info = new SDKLicenseInfoImpl.Builder().guid(JRebelLicensing.getInstance().getGuid()).build();
      }
      return info;
    }
  }
}
