package com.zt.jrebel.android.metrics.crash;

/**
 * Reports the plug-in's failures.
 */
public interface CrashReporter {

  enum Severity { error, warning, info }

  void report(Severity severity, Throwable throwable);
}
