/*
 * Holds the fixed facts about one started service, plus shared objects that other code mutates: a
 * breakpoint flag and a run-once stop guard. The start time is taken at construction. Closing only
 * finishes the progress status; the module and the other references are left unchanged.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.module.Module;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Basic information about invoked service.
 */
public class InvokedService implements Closeable {

  private final String serviceId;
  private final Module module;
  private final String label;
  private final ServiceProgressStatus serviceProgressStatus;
  private final boolean startedWithDebugger;
  /**
   * The getter hands out this same instance, so callers flip it directly; it starts as false.
   */
  private final AtomicBoolean behindABreakpoint;
  /**
   * Wall-clock milliseconds since the epoch, taken when the object is built.
   */
  private final long startedAt;
  /**
   * Returned as is, so every holder shares one guard for running the stop path only once.
   */
  private final RunOnceGuard stopGuard;

  public InvokedService(String serviceId, Module module, String label, ServiceProgressStatus serviceProgressStatus, boolean startedWithDebugger) {
    this.serviceId = serviceId;
    this.module = module;
    this.label = label;
    this.serviceProgressStatus = serviceProgressStatus;
    this.startedWithDebugger = startedWithDebugger;
    this.behindABreakpoint = new AtomicBoolean(false);
    this.startedAt = System.currentTimeMillis();
    this.stopGuard = new RunOnceGuard();
  }

  public String getServiceId() {
    return serviceId;
  }

  public Module getModule() {
    return module;
  }

  public String getLabel() {
    return label;
  }

  public ServiceProgressStatus getServiceProgressStatus() {
    return serviceProgressStatus;
  }

  public boolean isStartedWithDebugger() {
    return startedWithDebugger;
  }

  public AtomicBoolean getBehindABreakpoint() {
    return behindABreakpoint;
  }

  public long getStartedAt() {
    return startedAt;
  }

  public RunOnceGuard getStopGuard() {
    return stopGuard;
  }

  @Override
  public void close() {
    serviceProgressStatus.finish();
  }

  @Override
  public String toString() {
    // The label is not included.
    return "InvokedService{" +
        "serviceId='" + serviceId + '\'' +
        ", module=" + module +
        ", serviceProgressStatus=" + serviceProgressStatus +
        ", startedWithDebugger=" + startedWithDebugger +
        ", behindABreakpoint=" + behindABreakpoint +
        ", startedAt=" + startedAt +
        '}';
    }
}
