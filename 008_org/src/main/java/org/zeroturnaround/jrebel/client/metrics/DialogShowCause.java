package org.zeroturnaround.jrebel.client.metrics;

/**
 * Why the metrics consent dialog was shown (kept with the answer and reported with it).
 */
public enum DialogShowCause {
  UPGRADE("upgrade"), NEW_ACTIVATION("new-activation"), CONFIGURATION("configuration");

  private final String prefValue;

  DialogShowCause(String prefValue) {
    this.prefValue = prefValue;
  }

  public String getPrefValue() {
    return prefValue;
  }
}
