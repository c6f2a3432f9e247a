package com.talnolio.jrebel.android.studio;

import com.google.gson.JsonObject;
import com.zt.jrebel.android.metrics.crash.CrashReporter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the crash reporter of the plug-in: each report is logged and, on the executor, posted as JSON to the crash
 * endpoint (the setting jrebel.android.crash.url; none is contacted without it).
 */
public class CrashReporterFactory {

  private static final Logger LOG = LoggerFactory.getLogger(CrashReporterFactory.class);

  public static CrashReporter create(String licenseKey, BuildInfo build, ExecutorService executor) {
    String url = System.getProperty("jrebel.android.crash.url");
    return (severity, throwable) -> {
      LOG.warn("Crash report ({})", severity, throwable);
      if (url == null) {
        return;
      }
      JsonObject report = new JsonObject();
      report.addProperty("user", licenseKey);
      report.addProperty("component", build.getComponent());
      report.addProperty("version", build.getVersion().getVersion());
      report.addProperty("severity", severity.name());
      report.addProperty("exception", throwable.getClass().getName());
      report.addProperty("message", throwable.getMessage());
      report.addProperty("stacktrace", ExceptionUtils.getStackTrace(throwable));
      executor.submit(() -> post(url, report.toString()));
    };
  }

  private static void post(String url, String json) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      LOG.debug("Crash report sent: HTTP {}", connection.getResponseCode());
    } catch (Exception e) {
      LOG.debug("Failed sending the crash report", e);
    }
  }
}
