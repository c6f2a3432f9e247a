/*
 * Declares the metrics events a service reports, from start through installs, reloads, restarts,
 * errors, unsupported changes and stop; closing ends reporting.
 */
package com.talnolio.jrebel.android;

import java.io.Closeable;

public interface MetricsSink extends Closeable {

  void start();
  void trackInstalled(PropsEnricher reloadProps, boolean newVersion);
  void trackReloaded(PropsEnricher reloadProps);
  void trackError(String message, Throwable thrown);

  void trackUnsupportedChange(String message);
  void trackServiceStopped(String message);
  void trackRestartPrepared(PropsEnricher props);

}
