/*
 * Builds a connectivity report: the shared statistics fields plus an ok/issue pair for each of
 * three connections. The constructor captures the issue texts, taking the IDE one from the offline
 * flag and the other two from license-info extras. fillValues turns each text into a boolean, plus
 * the text itself when present.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ConnectivityMessage extends StatisticsMessage {

  private final String ideIssue;
  private final String coreIssue;
  private final String browserIssue;

  public ConnectivityMessage(Licensing.SDKLicenseInfo info, boolean isOffline, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    super("connectivity", MessageType.Connectivity, info, userMetadata, jRebelMetadata);
    this.ideIssue = isOffline ? "Offline" : null;
    this.coreIssue = info.getExtra("mixpanel-core-issue");
    this.browserIssue = info.getExtra("mixpanel-browser-issue");
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    setIssue("ide-connection", ideIssue);
    setIssue("core-connection", coreIssue);
    setIssue("browser-connection", browserIssue);
  }

  private void setIssue(String name, String value) {
    // Null or empty counts as ok, with no trimming, so " " is reported as an issue; isOffline true
    // yields ide-connection=false and ide-connection-issue=Offline.
    boolean isOk = value == null || value.length() <= 0;
    addValue(name, isOk);
    if (!isOk) {
      addValue(name + "-issue", value);
    }
  }
}
