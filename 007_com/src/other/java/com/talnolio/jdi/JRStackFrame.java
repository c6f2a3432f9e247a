/*
 * Wraps a JDI StackFrame so that every frame call goes through underlying(). That method fetches
 * the frame again from its thread by index once the debugger integration's invoke count has grown
 * since the last fetch. All arguments are unwrapped and all results wrapped through JRWrapper, so
 * callers only deal with wrapped mirrors. An optional proxy frame can take the place of the target
 * frame. The id is read by reflection from the concrete frame class and is -1 when that read
 * fails.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRStackFrame extends JRMirror implements StackFrame {
  private static final Logger log = Logger.getLogger("StackFrame");

  /**
   * Read from a declared "id" field on the concrete frame class and set to -1 if that lookup or
   * read throws.
   */
  private final long id;
  /**
   * Position of the frame in its thread's stack. A value of -1 turns off refetching.
   */
  private final int index;
  private final ThreadReference thread;
  private volatile StackFrame proxyFrame;
  private volatile StackFrame underlying;
  /**
   * Snapshot of the integration's invoke count at the last fetch, or -1 when there is no
   * integration.
   */
  private volatile int invokeCount;

  public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index) {
    super(virtualMachine, underlying);
    this.index = index;
    this.thread = underlying.thread();
    this.underlying = underlying;

    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    invokeCount = (di != null) ? di.getInvokeCount() : -1;

    long idvalue = -1;
    try {
      // getDeclaredField looks only at the concrete class, so a field declared in a superclass is
      // not found.
      Field idField = underlying.getClass().getDeclaredField("id");
      idField.setAccessible(true);
      idvalue = idField.getLong(underlying);
    }
    catch (Exception ex) {
      // For IDE types 2 and 5 the failure is not logged, and the id still falls back to -1.
      if (Configuration.getInstance().getIDEType() != 2
          && Configuration.getInstance().getIDEType() != 5) {
        log.error(ex);
      }
    }
    this.id = idvalue;
  }

  public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index, StackFrame proxyFrame) {
    this(virtualMachine, underlying, index);
    this.proxyFrame = proxyFrame;
  }
  
  public StackFrame getTargetFrame() {
    // A proxy frame, when set, takes precedence over the refreshed underlying frame.
    return (proxyFrame != null) ? proxyFrame : underlying();
  }

  @Override
  public StackFrame underlying() {
    // Synchronized so that the count check, the refetch and the count update happen together for
    // each caller.
    synchronized (this) {
      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();      
      // Do NOT reload the stack frame when its index is -1
      if(di!=null && di.getInvokeCount()>invokeCount && this.index>-1) {
        try {
          this.underlying = thread.frame(index);
        } catch (IncompatibleThreadStateException e) {
        }
        invokeCount = di.getInvokeCount();
      }
      return underlying;
    }
  }

  @Override
  public List<Value> getArgumentValues() {
    return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getArgumentValues());
  }

  @Override
  public Value getValue(LocalVariable variable) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(variable)));
  }

  @Override
  public Map<LocalVariable, Value> getValues(List<? extends LocalVariable> variables) {
    List<? extends LocalVariable> unwrapped = JRWrapper.unwrapLocalVariables(variables);
    Map<LocalVariable, Value> map = underlying().getValues(unwrapped);
    // The map is rebuilt so that both the keys and the values come back wrapped.
    Map<LocalVariable, Value> result = new HashMap<LocalVariable, Value>();
    for (Map.Entry<LocalVariable, Value> e : map.entrySet()) {
      result.put(JRWrapper.wrap(jrVirtualMachine(), e.getKey()), JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }
    return result;
  }

  @Override
  public Location location() {
    // Reports the first non-generated location found by StackFrameUtil rather than the raw frame
    // location.
    return JRWrapper.wrap(jrVirtualMachine(), StackFrameUtil.findFirstNonGeneratedLocation(underlying().location()));
  }

  @Override
  public void setValue(LocalVariable variable, Value value) throws InvalidTypeException, ClassNotLoadedException {
    // Both the variable and the value are unwrapped before they reach the real frame.
    underlying().setValue(JRWrapper.unwrap(variable), JRWrapper.unwrap(value));
  }

  @Override
  public ObjectReference thisObject() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thisObject());
  }

  @Override
  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }

  @Override
  public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().visibleVariableByName(name));
  }

  @Override
  public List<LocalVariable> visibleVariables() throws AbsentInformationException {
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().visibleVariables());
  }
}
