package com.zt.jrebel.android.service.test.sdk.endpoint;

import com.zt.jrebel.android.metrics.json.MetricsEvent;

import java.net.URI;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;

/**
 * Registers runner with the service, also acts as a callback for when tests finish or fail.
 */
public interface RunnerEndpoint {

  /**
   * Every method returns Void, so callers always get null back.
   */
  @GET("/ping")
  Void ping();

  /**
   * The service URI is sent as the request body.
   */
  @PUT("/init")
  Void init(@Body URI serviceUri);

  /**
   * Reports a failure of the service.
   * @param message of third-party errors, or null when we know it was the service itself that failed.
   * @return null always
   */
  @PUT("/failed")
  Void failed(@Body String message);

  /**
   * Carries no body, so the call itself is the whole signal.
   */
  @PUT("/beforeWaitingForChanges")
  Void beforeWaitingForChanges();

  /**
   * Called after a reload.
   */
  @PUT("/afterReload")
  Void afterReload();

  /**
   * @param failedTestId id of failed test
   * @return null always
   */
  @PUT("/reloadFailed")
  Void reloadFailed(@Body String failedTestId);

  /**
   * Sent when the application under test crashes.
   * @param message of the crash
   */
  @PUT("/applicationCrashed")
  Void applicationCrashed(@Body String message);

  /**
   * @param event what happened (configuration has been downloaded, apk is installed, etc)
   * @return null always
   */
  @PUT("/metricsEvent")
  Void metricsEvent(@Body MetricsEvent event);
}
