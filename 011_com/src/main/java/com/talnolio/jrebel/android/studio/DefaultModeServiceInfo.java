/*
 * Tracks one started service in normal, non-warmup mode and stops it. The process handler and the
 * runtime info, which carries the HTTP end point, are filled in later by their setters. stop2
 * first asks the end point to stop. If the runtime info is missing or that request fails, it
 * force-quits through the process handler. close completes both futures exceptionally, so setter
 * calls after it have no effect.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.process.ProcessHandler;
import com.talnolio.jrebel.android.service.api.ServiceEndPoint;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.mime.TypedString;

public class DefaultModeServiceInfo implements ServiceInfo {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultModeServiceInfo.class);

  private final InvokedService invokedService;

  private final CompletableFuture<ProcessHandler> processHandler;
  private final CompletableFuture<LateRunningServiceInfo> runtimeServiceInfo;
  private final FirstCrashAid mode;


  public DefaultModeServiceInfo(InvokedService invokedService, FirstCrashAid mode) {
    this.invokedService = invokedService;
    this.processHandler = new CompletableFuture<>();
    this.runtimeServiceInfo = new CompletableFuture<>();
    this.mode = mode;
  }

  @Override
  public InvokedService getInvokedService() {
    return invokedService;
  }

  @Override
  public void stop2(String reason) throws InterruptedException, ExecutionException, TimeoutException {
    try {
      // Only runtime info that completed normally has an end point; info that is still pending, or
      // was failed by close, goes straight to the fallback.
      if (runtimeServiceInfo.isDone() && !runtimeServiceInfo.isCompletedExceptionally()) {
        LateRunningServiceInfo srv = getRuntimeServiceInfo();
        ServiceEndPoint endPoint = srv.getEndPoint();
        endPoint.stop(new TypedString(reason));
        return;
      }
      // Thrown so the catch below handles a missing end point the same way as a failed HTTP stop.
      throw new IllegalStateException(String.format(Locale.ENGLISH, "There is no way to stop service %s through http. Process: %s, RuntimeServiceInfo: %s",
        getInvokedService().getServiceId(), processHandler, runtimeServiceInfo));
    } catch (Exception e) {
      // Fallback for force quit, if failed to stop gracefully
      LOG.debug("Unable to gracefully stop the service", e);
      // Waits up to 3 seconds for the process handler. A handler that was never set ends in
      // TimeoutException; one failed by close ends in ExecutionException.
      processHandler.thenAccept(ForceQuit::forceQuit).get(3, TimeUnit.SECONDS);
    }
  }

  @Override
  public boolean isReady() {
    // Returns true once the runtime info is set or close has failed the future, so true does not
    // guarantee that getRuntimeServiceInfo returns a value.
    return runtimeServiceInfo.isDone();
  }

  /**
   * Waits up to 500 milliseconds for the runtime service info.
   */
  @Override
  public LateRunningServiceInfo getRuntimeServiceInfo() throws InterruptedException, TimeoutException, ExecutionException {
    // Throws TimeoutException if the info was never set, or ExecutionException after close.
    return runtimeServiceInfo.get(500, TimeUnit.MILLISECONDS);
  }

  public void setProcessHandler(ProcessHandler processHandler) {
    this.processHandler.complete(processHandler);
  }

  @Override
  public void setRuntimeServiceInfo(LateRunningServiceInfo runtimeServiceInfo) {
    this.runtimeServiceInfo.complete(runtimeServiceInfo);
  }

  @Override
  public boolean isWarmup() {
    return false;
  }

  @Override
  public FirstCrashAid getMode() {
    return mode;
  }

  @Override
  public void close() {
    getInvokedService().close();
    processHandler.completeExceptionally(new InterruptedException());
    runtimeServiceInfo.completeExceptionally(new InterruptedException());
  }

  @Override
  public String toString() {
    return "DefaultModeServiceInfo{" +
        "invokedService=" + invokedService +
        ", processHandler=" + processHandler +
        ", runtimeServiceInfo=" + runtimeServiceInfo +
        '}';
  }
}
