/*
 * Wraps a JDI MethodExitRequest and shares the method breakpoint manager with the method-entry
 * wrapper, handing it the unwrapped request. Filters and the suspend policy are applied to the JDI
 * request before the manager is told. Enabling is gated by the manager's boolean result, while
 * disable updates the request first. Exceptions propagate, except those thrown while building desc
 * text.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMethodExitRequest extends JREventRequest implements MethodExitRequest {

  public JRMethodExitRequest(JRVirtualMachine jrVM, MethodExitRequest underlying) {
    super(jrVM, underlying);
  }

  @Override
  protected MethodExitRequest underlying() {
    return (MethodExitRequest)super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(), classPattern);
  }

  /**
   * If the name lookup fails, only the description is lost; unwrapping and installing the filter
   * still happen.
   */
  public void addClassFilter(ReferenceType clazz) {
    try {
      desc.append(" ClassFilter=").append(clazz.name());
    } catch (Exception e) {
      // Ignore errors
    }
    ReferenceType unwrapped = JRWrapper.unwrap(clazz);
    underlying().addClassFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), unwrapped);
  }

  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), classPattern);
  }

  /**
   * The same unwrapped object goes to both the JDI request and the manager.
   */
  public void addInstanceFilter(ObjectReference instance) {
    try {
      desc.append(" InstanceFilter=").append(instance.referenceType().name());
    } catch (Exception e) {
      // Ignore errors
    }
    ObjectReference unwrapped = JRWrapper.unwrap(instance);
    underlying().addInstanceFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), unwrapped);
  }

  public void addThreadFilter(ThreadReference thread) {
    try {
      desc.append(" ThreadFilter='").append(thread.name()).append("'");
    } catch (Exception e) {
      // Ignore errors
    }
    ThreadReference unwrapped = JRWrapper.unwrap(thread);
    underlying().addThreadFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addThreadFilter(underlying(), unwrapped);
  }

  public void addCountFilter(int count) {
    super.addCountFilter(count);
    jrVirtualMachine().methodBreakpointManager().addCountFilter(underlying(), count);
  }

  public void disable() {
    super.disable();
    jrVirtualMachine().methodBreakpointManager().disable(underlying());
  }

  /**
   * The manager is consulted before the superclass. On false, the request's enabled state is left
   * untouched.
   */
  public void enable() {
     if (jrVirtualMachine().methodBreakpointManager().enable(underlying())) {
       super.enable();
     }
  }

  /**
   * Gated the same way as enable(), so setEnabled(false) can also be held back by the manager.
   */
  public void setEnabled(boolean val) {
     if (jrVirtualMachine().methodBreakpointManager().setEnabled(underlying(), val)) {
       super.setEnabled(val);
     }
  }

  /**
   * The underlying request takes the policy first; the manager is updated only if that call does
   * not throw.
   */
  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    jrVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(), policy);
  }
}
