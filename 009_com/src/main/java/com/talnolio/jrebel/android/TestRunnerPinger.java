/*
 * Runnable that pings the test runner endpoint and, on any failure, logs it and halts the whole
 * JVM with status 1.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.test.sdk.endpoint.RunnerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class TestRunnerPinger implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(TestRunnerPinger.class);

  private final RunnerEndpoint endpoint;

  public TestRunnerPinger(RunnerEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  @Override
  public void run() {
    logger.debug("Pinging test runner.");
    try {
      endpoint.ping();
    } catch (Exception ex) {
      // Retrofit errors are logged by their string form only; other exceptions are logged with a
      // full stack trace.
      if (ex instanceof RetrofitError) {
        logger.error("Failed to ping test runner: {}", ex.toString());
      } else {
        logger.error("Failed to ping test runner:", ex);
      }
      logger.error("Halting Service.");
      // halt skips shutdown hooks, unlike System.exit, so the process ends immediately.
      Runtime.getRuntime().halt(1);
    }
  }

}
