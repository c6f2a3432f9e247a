/*
 * Tracks a service started only to warm up caches, and coordinates what runs when that warm-up
 * ends. warmupFuture completes normally on close or exceptionally on failWarmup. runAfterWarmup
 * chains one action on it, replacing any earlier one, and whenWarmedUp observes the outcome. Both
 * stop2 and close fail the process future first, so the process is destroyed only if it was set
 * before that. stopFuture is replaced only while holding the warmupFuture lock.
 */
package com.talnolio.jrebel.android.studio;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warm up service info that is used for managing the warm up process.
 */
public class WarmupServiceInfo implements ServiceInfo {
  private static final Logger LOG = LoggerFactory.getLogger(ServiceInfo.class);

  private final InvokedService invokedService;
  private final CompletableFuture<ProcessWrapper> processHandler;
  private final CompletableFuture<LateRunningServiceInfo> runtimeServiceInfo;
  /**
   * Completes when the warm up ends, exceptionally if it failed.
   */
  private final CompletableFuture<Void> warmupFuture;
  /**
   * Action chained after the warm up. It is replaced and cancelled while holding the warmupFuture lock.
   */
  private volatile CompletableFuture<Void> stopFuture;

  private final FirstCrashAid mode;

  public WarmupServiceInfo(InvokedService invokedService, FirstCrashAid mode) {
    this.invokedService = invokedService;
    this.processHandler = new CompletableFuture<>();
    this.runtimeServiceInfo = new CompletableFuture<>();
    this.warmupFuture = new CompletableFuture<>();
    // Placeholder that never completes on its own, so the first runAfterWarmup has nothing real to
    // cancel.
    this.stopFuture = new CompletableFuture<>();
    this.mode = mode;
  }

  @Override
  public InvokedService getInvokedService() {
    return invokedService;
  }

  @Override
  public void stop2(String reason) throws InterruptedException, ExecutionException, TimeoutException {
    processHandler.completeExceptionally(new InterruptedException());
    // Keeps a pending runAfterWarmup action from running when the warm-up later completes.
    stopFuture.completeExceptionally(new InterruptedException());
    // If a process was set, it is destroyed within the 1 second wait; otherwise the failed future
    // makes get throw ExecutionException.
    processHandler.thenAccept(WarmupServiceInfo::killProcess).get(1, TimeUnit.SECONDS);
  }

  @Override
  public boolean isReady() {
    return runtimeServiceInfo.isDone();
  }

  /**
   * Waits up to 500 milliseconds for the runtime service info.
   */
  @Override
  public LateRunningServiceInfo getRuntimeServiceInfo() throws InterruptedException, TimeoutException, ExecutionException {
    return runtimeServiceInfo.get(500, TimeUnit.MILLISECONDS);
  }

  @Override
  public void setRuntimeServiceInfo(LateRunningServiceInfo runtimeServiceInfo) {
    this.runtimeServiceInfo.complete(runtimeServiceInfo);
  }

  public void runAfterWarmup(Runnable runnable) {
    synchronized (warmupFuture) {
      // Cancelling the earlier chained stage keeps its runnable from running, so only the latest
      // one runs when warm-up ends; a runnable that already ran is unaffected.
      stopFuture.cancel(true);
      stopFuture = warmupFuture.thenRun(runnable);
    }
  }

  public void whenWarmedUp(BiConsumer<Void, Throwable> action) {
    synchronized (warmupFuture) {
      // The action gets null with no error on success, or the exception from failWarmup; if
      // warm-up has already ended, the action runs at once on the calling thread.
      warmupFuture.whenComplete(action);
    }
  }

  /**
   * Sets given process handler.
   */
  public void setProcessHandler(ProcessWrapper processWrapper) {
    processHandler.complete(processWrapper);
  }

  public void failWarmup() {
    synchronized (warmupFuture) {
      // Chained runAfterWarmup actions are then skipped and whenWarmedUp actions see this
      // exception; a later close leaves this outcome unchanged.
      warmupFuture.completeExceptionally(new RuntimeException("Warming up JRebel for Android caches failed"));
    }
  }

  @Override
  public boolean isWarmup() {
    return true;
  }

  @Override
  public FirstCrashAid getMode() {
    return mode;
  }

  @Override
  public void close() {
    invokedService.close();
    processHandler.completeExceptionally(new InterruptedException());
    // Runs only if a process was set before the line above, because completing an already finished
    // future has no effect.
    processHandler.thenAccept(WarmupServiceInfo::destroyProcess);

    synchronized (warmupFuture) {
      // Normal completion lets a pending runAfterWarmup action run, unless failWarmup came first.
      warmupFuture.complete(null);
    }
    this.runtimeServiceInfo.completeExceptionally(new InterruptedException());
  }

  @Override
  public String toString() {
    return "WarmupServiceInfo{" +
        "invokedService=" + invokedService +
        ", processHandler=" + processHandler +
        ", runtimeServiceInfo=" + runtimeServiceInfo +
        '}';
  }

  private static void destroyProcess(ProcessWrapper processWrapper) {
    // Forcibly destroys the underlying process without waiting for it to exit; used by close.
    processWrapper.getProcess().destroyForcibly();
  }

  private static void killProcess(ProcessWrapper processWrapper) {
    // The same forced destroy, used by stop2.
    processWrapper.getProcess().destroyForcibly();
  }
}
