/*
 * Fetches the report through the runtime's API client and decodes it from JSON into a Report.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.Report;
import com.zt.jrebel.android.service.connection.NotFound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteReportProvider implements ReportProvider {

  private static final Logger logger = LoggerFactory.getLogger(RemoteReportProvider.class);

  private final AppRuntime client;

  public RemoteReportProvider(AppRuntime client) {
    this.client = client;
  }

  @Override
  public final Report fetchReport() {
    try {
      String json = client.getApiClient().get("report", null).readString();
      logger.debug("Report received: {}", json);
      return JsonCodec.fromJson(json, Report.class);
    } catch (NotFound ex) {
      return null;
    }
  }
}
