/*
 * Wraps a JDI BreakpointRequest so that every change to it is applied to the wrapped request and
 * then reported to the owning virtual machine's breakpoint manager. The manager always receives
 * the unwrapped request, and filter objects are unwrapped before they reach either one. The
 * underlying request is updated first, so when that call throws, the manager is not told.
 * Throwables from these calls go to ExceptionFilter.processException together with the argument.
 * Text added to desc is only descriptive, and failures while building it are swallowed.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JRBreakpointRequest extends JREventRequest implements BreakpointRequest {

  /**
   * Calls location() during construction, so the superclass must already hold the underlying
   * request; the location text is added only when logging is enabled.
   */
  public JRBreakpointRequest(JRVirtualMachine jrVM, final BreakpointRequest underlying) {
    super(jrVM, underlying);
    try {
      if (log.isEnabled()) {
        desc.append(" Location=").append(locationToString(location()));
      }
    } catch (Exception e) {
      // Ignore errors
    }
  }

  /**
   * Builds "Type#method:line", for example "Foo#bar:42". If the type or method name lookup throws,
   * that part becomes the exception's message. If the line lookup throws, the line becomes -1, as
   * in "Foo#bar:-1".
   */
  private static String locationToString(Location location) {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append(location.declaringType().name());
    } catch (Throwable e) {
      sb.append(e.getMessage());
    }
    sb.append("#");
    try {
      sb.append(location.method().name());
    } catch (Throwable e) {
      sb.append(e.getMessage());
    }
    sb.append(":");
    int lineNumber;
    try {
      lineNumber = location.lineNumber();
    } catch (Throwable e) {
      lineNumber = -1;
    }
    sb.append(lineNumber);
    return sb.toString();
  }

  @Override
  protected BreakpointRequest underlying() {
    return (BreakpointRequest)super.underlying();
  }

  /**
   * The description step is separate, so a failing referenceType() call still lets the filter be
   * installed.
   */
  public void addInstanceFilter(ObjectReference object) {
    try {
      desc.append(" InstanceFilter=").append(object.referenceType().name());
    } catch (Exception e) {
      // Ignore errors
    }
    try {
      // The same unwrapped instance goes to the JDI request and to the manager, so both keep the
      // identical object.
      ObjectReference instance = JRWrapper.unwrap(object);
      underlying().addInstanceFilter(instance);
      jrVirtualMachine().breakpointManager().addInstanceFilter(underlying(), instance);
    } catch(Throwable e) {
      ExceptionFilter.processException(this, e, object);
    }
  }

  public void addThreadFilter(ThreadReference thread) {
    try {
      desc.append(" ThreadFilter='").append(thread.name()).append("'");
    } catch (Exception e) {
      // Ignore errors
    }
    try {
      ThreadReference unwrapped = JRWrapper.unwrap(thread);
      underlying().addThreadFilter(unwrapped);
      jrVirtualMachine().breakpointManager().addThreadFilter(underlying(), unwrapped);
    } catch(Throwable e) {
      ExceptionFilter.processException(this, e, thread);
    }
  }

  /**
   * Returns a wrapped Location for this VM. On failure it returns whatever processException
   * yields.
   */
  public Location location() {
    try {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
    } catch (Throwable e) {
      return ExceptionFilter.processException(this, e);
    }
  }

  public void addCountFilter(int count) {
    try {
      super.addCountFilter(count);
      jrVirtualMachine().breakpointManager().addCountFilter(underlying(), count);
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e, count);
    }
  }

  /**
   * The superclass is switched first and the manager second. enable, setEnabled and
   * setSuspendPolicy use the same order.
   */
  public void disable() {
    try {
      super.disable();
      jrVirtualMachine().breakpointManager().disable(underlying());
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e);
    }
  }

  public void enable() {
    try {
      super.enable();
      jrVirtualMachine().breakpointManager().enable(underlying());
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e);
    }
  }

  public void setEnabled(boolean val) {
    try {
      super.setEnabled(val);
      jrVirtualMachine().breakpointManager().setEnabled(underlying(), val);
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e, val);
    }
  }

  public void setSuspendPolicy(int policy) {
    try {
      super.setSuspendPolicy(policy);
      jrVirtualMachine().breakpointManager().setSuspendPolicy(underlying(), policy);
    } catch (Throwable e) {
      ExceptionFilter.processException(this, e, policy);
    }
  }
}
