/*
 * Metrics event kinds, each holding a human-readable label such as "Configured Gradle".
 */
package com.zt.jrebel.android.metrics.json;

public enum EventType {
  ACTIVATED("Activated"),
  REACTIVATED("Reactivated"),
  UPGRADED("Upgraded"),
  CONFIGURED_GRADLE("Configured Gradle"),


  INVOKED_RUN("Invoked Run"),


  LICENSE_EXPIRED("License expired"),
  BUILD_OUTDATED("Build outdated"),


  SENDING_FEEDBACK_FAILED("Sending Feedback Failed"),


  SERVICE_STARTED("Service started"),
  APPLICATION_INSTALLED("Application Installed"),
  RELOADED("Reloaded"),
  RESTART_PREPARED("Restart Prepared"),
  UNEXPECTED_ERROR_OCCURRED("Unexpected Error Occurred"),
  SERVICE_STOPPED("Service stopped"),


  UNSUPPORTED_CHANGE_DETECTED("Unsupported change detected");


  private final String name;

  EventType(String name) {
    this.name = name;
  }

  /**
   * Returns the label rather than the constant name, so string conversion of SERVICE_STARTED
   * yields "Service started", which matters wherever the event is written out as text.
   */
  @Override
  public final String toString() {
    return name;
  }
}
