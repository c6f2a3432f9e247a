package com.talnolio.jrebel.android;

/**
 * Reads the error report the agent writes on the device when the app or the agent fails.
 */
public final class ErrorReportFetcher {

  public static String fetch(DeviceSession device, String errorReportPath) {
    String json = DeviceFiles.read(device, errorReportPath).trim();
    return json.startsWith("{") ? json : null;
  }
}
