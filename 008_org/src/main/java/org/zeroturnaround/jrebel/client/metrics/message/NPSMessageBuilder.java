/*
 * Holds one net-promoter survey answer: the score, how many times the survey was shown, and when
 * it was submitted. `build` turns these into an NPS report message. The message timestamp comes
 * from the time `build` runs, and the submission time is formatted separately, so the two can
 * differ.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class NPSMessageBuilder implements MessageBuilder {

  /**
   * Boxed, so it may be null; `build` passes score and `showingCount` to the message as given.
   */
  private final Integer score;
  private final Integer showingCount;
  private final long timeSubmitted;

  public NPSMessageBuilder(Integer score, Integer showingCount, long timeSubmitted) {
    this.score = score;
    this.showingCount = showingCount;
    this.timeSubmitted = timeSubmitted;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    final ReportMessage message = new ReportMessage(MessageType.Nps, sdkLicenseInfo);
    // Uses the time of the `build` call, truncated by the utility's format, not `timeSubmitted`.
    message.setTimestamp(MetricsUtil.toMixPanelTruncatedDateFormat(System.currentTimeMillis()));
    message.add("nps.score", score);
    message.add("nps.showing-count", showingCount);
    message.add("nps.time-submitted", MetricsUtil.toMixPanelShortDateFormat(timeSubmitted));

    return message;
  }

}
