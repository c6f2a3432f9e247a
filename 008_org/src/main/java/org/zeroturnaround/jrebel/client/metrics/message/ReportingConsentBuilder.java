/*
 * Records a user's metrics-consent choice, when it was made and which dialog cause led to it, then
 * builds a reporting-consent message from them. Stripping of personal license information depends
 * on the consent state and happens after all fields are added.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;
import org.zeroturnaround.jrebel.client.metrics.DialogShowCause;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;

public class ReportingConsentBuilder implements MessageBuilder {

  private final MetricsConsent.State consent;
  private final long consentTime;
  private final DialogShowCause consentType;

  public ReportingConsentBuilder(MetricsConsent.State consent, long consentTime, DialogShowCause consentType) {
    this.consent = consent;
    this.consentTime = consentTime;
    this.consentType = consentType;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    final ReportMessage message = new ReportMessage(MessageType.ReportingConsent, sdkLicenseInfo);
    // True only for `PERSONAL_METRICS`; every other state, including `NO_METRICS`, reports false
    // here.
    message.add("reporting.consent", consent == MetricsConsent.State.PERSONAL_METRICS);
    message.add("reporting.consent-time", MetricsUtil.toMixPanelDateFormat(consentTime));
    // Uses `consentType.getPrefValue()`, so a null `consentType` throws here.
    message.add("reporting.consent-type", consentType.getPrefValue());

    // Example: `NO_METRICS` gives consent false, this extra no-reporting flag set to true, and the
    // personal license data removed below.
    if (consent == MetricsConsent.State.NO_METRICS) {
      message.add("reporting.no-reporting", true);
    }

    // Runs last so it acts on the finished message for every state except `PERSONAL_METRICS`.
    if (consent != MetricsConsent.State.PERSONAL_METRICS) {
      MetricsConsentUtil.removePersonalLicenseInformation(message);
    }

    return message;
  }

}
