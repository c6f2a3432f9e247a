/*
 * Wraps a JDI StepRequest. Only class exclusion filters are reported to the VM's step manager;
 * other filters go to the JDI request alone. Enabling is routed through
 * stepManager().handleStepRequest, and the request is enabled only when it returns true. The
 * suspend policy can be narrowed when the VM wrapper disables resuming all threads. Getters wrap
 * the returned thread, and throwables go to ExceptionFilter.processException.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JRStepRequest extends JREventRequest implements StepRequest {

  /**
   * The appends share one try, so if depth() fails, size and the thread name are also left out of
   * desc; this happens even when logging is off.
   */
  public JRStepRequest(JRVirtualMachine jrVM, StepRequest underlying) {
    super(jrVM, underlying);
    try {
      desc.append(" depth=").append(depth());
      desc.append(" size=").append(size());
      desc.append(" thread='").append(thread().name()).append("'");
    } catch (Exception e) {
      // Ignore errors
    }
  }

  @Override
  protected StepRequest underlying() {
    return (StepRequest)super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    try {
      underlying().addClassExclusionFilter(classPattern);
      jrVirtualMachine().stepManager().addClassExclusionFilter(underlying(), classPattern);
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e, classPattern);
    }
  }

  /**
   * The filter reaches the underlying request only; the step manager is not told about it.
   */
  public void addClassFilter(ReferenceType refType) {
    try {
      ReferenceType unwrapped = JRWrapper.unwrap(refType);
      underlying().addClassFilter(unwrapped);
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e, refType);
    }
  }

  public void addClassFilter(String classPattern) {
    try {
      underlying().addClassFilter(classPattern);
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e, classPattern);
    }
  }

  public void addInstanceFilter(ObjectReference instance) {
    try {
      ObjectReference unwrapped = JRWrapper.unwrap(instance);
      underlying().addInstanceFilter(unwrapped);
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e, instance);
    }
  }

  /**
   * On failure this returns the value processException yields.
   */
  public int depth() {
    try {
      return underlying().depth();
    } catch (Throwable e) {
      return ExceptionFilter.processException(this, e);
    }
  }

  public int size() {
    try {
      return underlying().size();
    } catch (Throwable e) {
      return ExceptionFilter.processException(this, e);
    }
  }

  public ThreadReference thread() {
    try {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
    } catch (Throwable e) {
      return ExceptionFilter.processException(this, e);
    }
  }

  /**
   * When disableResumeAllThreads() is true, SUSPEND_ALL becomes SUSPEND_EVENT_THREAD, so only the
   * stepping thread stops. Any other policy passes through unchanged.
   */
  public void setSuspendPolicy(int policy) {
    if (jrVirtualMachine().disableResumeAllThreads() && policy == EventRequest.SUSPEND_ALL) {
      policy = EventRequest.SUSPEND_EVENT_THREAD;
    }
    super.setSuspendPolicy(policy);
  }

  public void enable() {
    if (jrVirtualMachine().stepManager().handleStepRequest(underlying())) {
      super.enable();
    }
  }

  /**
   * Only enabling is gated: setEnabled(true) needs handleStepRequest to return true, while
   * setEnabled(false) always reaches the superclass.
   */
  public void setEnabled(boolean val) {
    if (val) {
      if (jrVirtualMachine().stepManager().handleStepRequest(underlying())) {
        super.setEnabled(val);
      }
    } else {
      super.setEnabled(val);
    }
  }

}
