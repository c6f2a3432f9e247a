/*
 * Wraps a JDI event request so that every call is forwarded to the underlying request, and any
 * Throwable is passed to ExceptionFilter.processException, whose return value becomes the result
 * of getter calls. It builds a running text description from the class's simple name plus each
 * count filter and suspend policy that is set. That description is logged together with the hash
 * code on enable, disable and setEnabled. Hash code and equality come from the underlying request,
 * so wrappers around the same request agree.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.log.Logger;

public class JREventRequest extends JRMirror implements EventRequest {

  protected static final Logger log = Logger.getLogger("jreventrequest");

  /**
   * Grows with each addCountFilter, setSuspendPolicy and appendDescription call, and is read only
   * by the enable, disable and setEnabled log lines.
   */
  protected final StringBuilder desc = new StringBuilder(128);

  public JREventRequest(final JRVirtualMachine virtualMachine, final EventRequest underlying) {
    super(virtualMachine, underlying);
    // Runs before any caller can use the wrapper, so the underlying property storage already
    // exists when getProperty or putProperty is first called.
    initPropertiesInternally(underlying);
    desc.append(getClass().getSimpleName());
  }
  
  /**
   * Touches the property storage of the underlying request with a dummy key so that it gets initialized.
   */
  private void initPropertiesInternally(EventRequest underlying) {
    underlying.putProperty("$nonexistent-key$", null);
  }

  public void appendDescription(String s) {
    desc.append(s);
  }

  protected EventRequest underlying() {
    return (EventRequest)super.underlying();
  }

  public void addCountFilter(int count) {
    // Appended before the forwarded call, so the filter stays in the description even if the call
    // fails; for example, addCountFilter(3) adds " CountFilter=3".
    desc.append(" CountFilter=").append(count);
    try {
      underlying().addCountFilter(count);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, count);
    }
  }

  public void disable() {
    log.log("disable() request " + hashCode() + ": " + desc.toString());
    try {
      underlying().disable();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public void enable() {
    log.log("enable() request " + hashCode() + ": " + desc.toString());
    try {
      underlying().enable();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public Object getProperty(Object key) {
    try {
      return underlying().getProperty(key);
    } catch (Throwable thr) {
      // Whatever the exception filter returns is handed back as the property value.
      return ExceptionFilter.processException(this, thr, key);
    }
  }

  public boolean isEnabled() {
    try {
      return underlying().isEnabled();
    } catch (Throwable thr) {
      // The filter's result is cast to Boolean and unboxed to give the return value.
      return (Boolean)ExceptionFilter.processException(this, thr);
    }
  }

  public void putProperty(Object key, Object value) {
    try {
      underlying().putProperty(key, value);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, key, value);
    }
  }

  public void setEnabled(boolean val) {
    log.log("setEnabled(" + val + ") request " + hashCode() + ": " + desc.toString());
    try {
      underlying().setEnabled(val);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, val);
    }
  }

  public void setSuspendPolicy(int policy) {
    desc.append(" SuspendPolicy=").append(policy);
    try {
      underlying().setSuspendPolicy(policy);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, policy);
    }
  }

  public int suspendPolicy() {
    try {
      return underlying().suspendPolicy();
    } catch (Throwable thr) {
      return (Integer)ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Also serves as the request id in the log lines, so entries from different wrappers around one
   * request share an id.
   */
  public int hashCode() {
    // if two proxy instances represent the same underlying request,
    // they shall have equal hashcode and 'equals' values

    return underlying().hashCode();
  }

  public boolean equals(final Object o) {
    // The argument goes through JRRequestWrapper.unwrap first, so equality is decided by the
    // underlying request's equals.
    return underlying().equals(JRRequestWrapper.unwrap(o));
  }

}
