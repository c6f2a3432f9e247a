package com.talnolio.jrebel.android.studio;

import java.io.Closeable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Implemented by DefaultModeServiceInfo and WarmupServiceInfo.
 */
public interface ServiceInfo extends Closeable {
  InvokedService getInvokedService();

  /**
   * Stop service
   * @param reason why
   * @throws ExecutionException Mostly when unable to stop service. See message for details
   * @throws TimeoutException When timeout elapsed without a result
   */
  void stop2(String reason) throws InterruptedException, ExecutionException, TimeoutException;

  /**
   * In both implementations, true once runtime info is set or the info has been closed.
   */
  boolean isReady();

  LateRunningServiceInfo getRuntimeServiceInfo() throws InterruptedException, TimeoutException, ExecutionException;

  void setRuntimeServiceInfo(LateRunningServiceInfo runtimeServiceInfo);

  boolean isWarmup();

  /**
   * Redeclared without IOException so callers need no checked handling.
   */
  @Override
  void close();

  FirstCrashAid getMode();
}
