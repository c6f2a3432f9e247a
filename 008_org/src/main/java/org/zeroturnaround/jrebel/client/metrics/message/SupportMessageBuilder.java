/*
 * Builds an IDE-support report message describing one support send attempt: its send time, usage
 * count, zip size, failure reason and whether it succeeded. The constructor is private, so
 * instances come only from the nested `Builder`, which collects values through chained setters.
 * `build` then copies them into the message alongside a timestamp taken at build time.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class SupportMessageBuilder implements MessageBuilder {
  /**
   * Already formatted by the caller and added to the message as is.
   */
  private final String sendTimeMixpanelTimestamp;
  private final int usageCount;
  /**
   * Boxed, so it may be null when no zip size is known; `failureReason` may likewise be null.
   */
  private final Integer zipSizeForMixpanel;
  private final String failureReason;
  private final boolean successful;

  private SupportMessageBuilder(String sendTimeMixpanelTimestamp, int usageCount, Integer zipSizeForMixpanel, String failureReason, boolean successful) {
    this.sendTimeMixpanelTimestamp = sendTimeMixpanelTimestamp;
    this.usageCount = usageCount;
    this.zipSizeForMixpanel = zipSizeForMixpanel;
    this.failureReason = failureReason;
    this.successful = successful;
  }

  @Override
  public ReportMessage build(final Licensing.SDKLicenseInfo sdkLicenseInfo,
                             final UserMetadata userMetadata,
                             final JRebelMetadata jRebelMetadata) {
    final ReportMessage message = new ReportMessage(MessageType.IdeSupport, sdkLicenseInfo);
    // Time of this `build` call, separate from the send-time field added next.
    message.setTimestamp(MetricsUtil.toMixPanelTruncatedDateFormat(System.currentTimeMillis()));
    message.add("ide-support.send-time", sendTimeMixpanelTimestamp);
    message.add("ide-support.total-usage-count", usageCount);
    message.add("ide-support.zip-size-kb", zipSizeForMixpanel);
    message.add("ide-support.issue", failureReason);
    message.add("ide-support.send-successful", successful);
    return message;
  }

  /**
   * Fields not set keep Java defaults: null for the strings and size, 0 for `usageCount`, false
   * for `successful`. So a builder with nothing set yields a failed send with zero usage.
   */
  public static class Builder {
    private String sendTimeMixpanelTimestamp;
    private int usageCount;
    private Integer zipSizeForMixpanel;
    private String failureReason;
    private boolean successful;

    public Builder sendTimeMixpanelTimestamp(String sendTimeMixpanelTimestamp) {
      this.sendTimeMixpanelTimestamp = sendTimeMixpanelTimestamp;
      return this;
    }

    public Builder usageCount(int usageCount) {
      this.usageCount = usageCount;
      return this;
    }

    public Builder zipSizeForMixpanel(Integer zipSizeForMixpanel) {
      this.zipSizeForMixpanel = zipSizeForMixpanel;
      return this;
    }

    public Builder failureReason(String failureReason) {
      this.failureReason = failureReason;
      return this;
    }

    public Builder successful(boolean successful) {
      this.successful = successful;
      return this;
    }

    /**
     * Each call creates a new instance from the current values, so the builder can be changed and
     * reused without affecting instances already built.
     */
    public SupportMessageBuilder build() {
      return new SupportMessageBuilder(sendTimeMixpanelTimestamp, usageCount, zipSizeForMixpanel, failureReason, successful);
    }
  }
}
