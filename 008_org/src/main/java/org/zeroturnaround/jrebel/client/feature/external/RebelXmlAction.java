package org.zeroturnaround.jrebel.client.feature.external;

/**
 * What was done to the projects' rebel.xml configuration, as reported in the rebel.xml usage message.
 */
public enum RebelXmlAction {
  STATUS("status", true), AUTOCONVERT("autoconvert", true), AUTOCONVERT_UNDO("autoconvert-undo", false);

  private final String metricName;
  private final boolean sendAvailableProjectCounts;

  RebelXmlAction(String metricName, boolean sendAvailableProjectCounts) {
    this.metricName = metricName;
    this.sendAvailableProjectCounts = sendAvailableProjectCounts;
  }

  public String getMetricName() {
    return metricName;
  }

  /** Whether the message also counts the projects that could be converted. */
  public boolean sendAvailableProjectCounts() {
    return sendAvailableProjectCounts;
  }
}
