/*
 * Provides one shared Metrics object, built on the first getInstance call through the holder-class
 * idiom: the JVM initialises LazyHolder once, on first use, with thread-safe class initialisation.
 * IdeMetricsInitializer reads the preferences, client settings and license Watcher, then
 * configures a MetricsBuilder with four interceptors that filter or log outgoing report messages.
 * License info goes to the builder as a supplier backed by getLicenceInfo.
 */
package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.Licensing;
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
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Provides single {@link Metrics} instance for JRebel client. Uses lightweight lazy initialization idiom.
 */
public abstract class IdeMetricsInstance {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetricsInstance.class);

  private static class LazyHolder {
    /**
     * Runs only when INSTANCE is first read, so the preference, settings and watcher lookups in
     * create happen at the first getInstance call, not when IdeMetricsInstance itself is loaded.
     */
    private static final Metrics INSTANCE = new IdeMetricsInitializer().create();
  }

  /**
   * Should not be instantiated.
   */
  private IdeMetricsInstance() {
  }

  /**
   * Returns the shared {@link Metrics} instance.
   */
  public static Metrics getInstance() {
    return LazyHolder.INSTANCE;
  }

  public static class IdeMetricsInitializer {
    Metrics create() {
      Preferences preferences = PreferencesWrapper.getInstance().getPrefs();
      JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();
      Watcher watcher = Watcher.getInstance();

      // The lambda captures the watcher, so each time the builder calls the supplier it reads the
      // watcher's latest licensing info instead of a value fixed at build time.
      Metrics instance = MetricsBuilder
              .getInstance(preferences,
                      clientSettings.getUserMetadata(),
                      clientSettings.getJRebelMetadata(),
                      () -> getLicenceInfo(watcher),
                      MetricsStatisticsProvider.getInstance()
              )
              .addInterceptor(new UsageReportingEnabledFilter())
              .addInterceptor(new PIIConsentFilter(preferences))
              .addInterceptor(new ActivatedFilter())
              .addInterceptor(new LoggingInterceptor())
              .build();

      return instance;
    }

    /**
     * This one just prints logs without anything else.
     */
    private static class LoggingInterceptor extends AroundInterceptor {

      /**
       * Only writes debug logs; the message itself is not changed.
       */
      protected void afterSending(ReportMessage reportMessage) {
        log.debug("Metrics sending succeeded: {}", reportMessage);
      }

      protected void onFailure(ReportMessage reportMessage, Exception e) {
        log.debug("Metrics send failed: {}", reportMessage, e);
      }
    }

    /**
     * Aborts messages if usage reporting is disabled in configuration.
     */
    private static class UsageReportingEnabledFilter extends AbstractFilter {
      /**
       * The configuration is read on every message, so turning usage reporting off takes effect
       * without rebuilding the instance. A Register or ReportingConsent message is kept even with
       * reporting off, while any other type is discarded whenever reporting is off.
       */
      @Override
      protected boolean shouldDiscardMessage(ReportMessage message) {
        // Messages with these types should be sent in any case
        return message.getType() != MessageType.Register &&
            message.getType() != MessageType.ReportingConsent &&
            !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
      }
    }

    /**
     * When the watcher has no last licensing info, or that info is not valid, a minimal info
     * holding only the licensing GUID is built instead, so the result is never null.
     */
    public Licensing.SDKLicenseInfo getLicenceInfo(Watcher watcher) {
      Licensing.SDKLicenseInfo info = watcher.getLastLicensingInfo();
      if (info == null || !info.isValid()) {
        info = new SDKLicenseInfoImpl.Builder()
                .guid(watcher.getLicensing().getGuid())
                .build();
      }
      return info;
    }

  }

}
