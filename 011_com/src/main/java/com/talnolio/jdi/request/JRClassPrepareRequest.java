/*
 * Wraps a JDI ClassPrepareRequest and repeats each filter or state change to the VM's
 * class-prepare manager, always passing the unwrapped request. Unlike the breakpoint wrapper,
 * there is no exception handling here, so a failure in the underlying request or the manager
 * reaches the caller. Filter text is added to desc before the filter is applied, and it is added
 * whether or not logging is on.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRClassPrepareRequest extends JREventRequest implements ClassPrepareRequest {

  public JRClassPrepareRequest(JRVirtualMachine jrVM, ClassPrepareRequest underlying) {
    super(jrVM, underlying);
  }

  @Override
  protected ClassPrepareRequest underlying() {
    return (ClassPrepareRequest)super.underlying();
  }

  /**
   * desc records the pattern even when the underlying call then throws.
   */
  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
    jrVirtualMachine().classPrepareManager().addClassExclusionFilter(underlying(), classPattern);
  }

  /**
   * Only the name lookup is guarded; a failure to unwrap or apply the filter propagates.
   */
  public void addClassFilter(ReferenceType clazz) {
    try {
      desc.append(" ClassFilter=").append(clazz.name());
    } catch (Exception e) {
      // Ignore errors
    }
    // The unwrapped type goes both to the JDI request and to the manager, keeping them in step.
    ReferenceType unwrapped = JRWrapper.unwrap(clazz);
    underlying().addClassFilter(unwrapped);
    jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), unwrapped);
  }

  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), classPattern);
  }

  public void addSourceNameFilter(String sourceNamePattern) {
    desc.append(" SourceNameFilter=").append(sourceNamePattern);
    underlying().addSourceNameFilter(sourceNamePattern);
    jrVirtualMachine().classPrepareManager().addSourceNameFilter(underlying(), sourceNamePattern);
  }

  /**
   * The underlying request changes state before the manager hears about it, so a throw from the
   * superclass leaves the manager unchanged.
   */
  public void disable() {
    super.disable();
    jrVirtualMachine().classPrepareManager().disable(underlying());
  }

  public void enable() {
    super.enable();
    jrVirtualMachine().classPrepareManager().enable(underlying());
  }

  public void setEnabled(boolean val) {
    super.setEnabled(val);
    jrVirtualMachine().classPrepareManager().setEnabled(underlying(), val);
  }

  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    jrVirtualMachine().classPrepareManager().setSuspendPolicy(underlying(), policy);
  }

}
