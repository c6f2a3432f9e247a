/*
 * Central place where plugin errors are logged, counted in metrics and sent to the crash reporter.
 * Expected and execution failures are also turned into ExecutionException for the IDE run
 * machinery. Expected and execution failures count as warnings. Uncaught ones count as errors and,
 * when a project is given, also show a crash notification with the stack trace. Metrics and crash
 * reporting are optional: each step is skipped when the application's metrics component, its
 * metrics or its crash reporter is null.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.metrics.crash.CrashReporter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for handling errors in the plugin. Keeps track of reporting level and how to translate different errors into {@link
 * ExecutionException}.
 */
public class ErrorReporter {

  private static final Logger logger = LoggerFactory.getLogger(ErrorReporter.class);

  public static ExecutionException handleExpected(final ExpectedStudioException e) {
    logger.info("Handling expected exception in IDE:", e);
    reportWarning(e.getMessage());
    // Only the message survives in the new ExecutionException; the original exception is logged
    // but not attached as its cause.
    return new ExecutionException(e.getMessage());
  }

  public static ExecutionException handleExecution(final ExecutionException e) {
    logger.info("Handling execution exception in IDE:", e);
    reportWarning(e.toString());
    // The same instance is returned, after its toString (class name plus message) is recorded as a
    // warning.
    return e;
  }

  public static void handleUncaught(final Project project, final Throwable t) {
    logger.error("Handling uncaught exception in IDE:", t);
    reportError("IDE uncaught exception", t);
    // Without a project there is nowhere to show the notification, so only logging and metrics
    // happen.
    if (project != null) {
      NotificationsImpl.showCrashNotification(project, ExceptionUtils.getStackTrace(t));
    }
  }

  public static void report(final Project project, final Throwable t) {
    handleUncaught(project, t);
  }

  /**
   * Shows the notification first, then reports to the crash reporter at info severity only; unlike
   * handleUncaught, no metrics error is recorded.
   */
  public static void reportInternalError(final Project project, final String title, final String message, final Throwable t) {
    NotificationsImpl.showErrorNotification(project, message, title);
    logger.info("An unrecoverable internal IDE error occurred", t);
    final MetricsComponent metrics = JRebelApplicationComponent.getMetricsComponent();
    if (metrics != null) {
      final CrashReporter crashReporterOrNull = metrics.getCrashReporterOrNull();
      if (crashReporterOrNull != null) {
        crashReporterOrNull.report(CrashReporter.Severity.info, t);
      }
    }
  }

  static void reportWarning(final String message) {
    logger.warn(message);

    // Log warning metric
    final MetricsComponent metricsComponent = JRebelApplicationComponent.getMetricsComponent();
    if (metricsComponent != null) {
      final IdeMetrics ideMetrics = metricsComponent.getMetricsOrNull();
      if (ideMetrics != null) {
        ideMetrics.recordWarning(message);
      }
    }
  }

  private static void reportError(final String reason, final Throwable throwable) {
    // Capture errors to metrics and the crash reporter
    final MetricsComponent metricsComponent = JRebelApplicationComponent.getMetricsComponent();
    if (metricsComponent != null) {
      final IdeMetrics ideMetrics = metricsComponent.getMetricsOrNull();
      if (ideMetrics != null) {
        ideMetrics.recordError(reason, throwable);
      }
      final CrashReporter crashReporter = metricsComponent.getCrashReporterOrNull();
      // A null throwable still reaches the metrics error record but is not sent to the crash
      // reporter.
      if (crashReporter != null && throwable != null) {
        crashReporter.report(CrashReporter.Severity.error, throwable);
      }
    }
  }

}
