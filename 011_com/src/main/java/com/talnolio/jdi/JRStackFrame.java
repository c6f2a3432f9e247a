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
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.StackFrameUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper around <code>com.sun.jdi.StackFrame</code> that
 * intercepts returning of JDI mirrors so that they can be wrapped too and
 * filters out "that" variables from the list if it is the first one
 * 
 */
public class JRStackFrame extends JRMirror implements StackFrame {
  private final long id;
  private final int index;
  private final ThreadReference thread;

  private volatile boolean hasThat;
  private volatile boolean initialized;
  private volatile StackFrame proxyFrame;

  private volatile StackFrame underlying;
  private volatile int invokeCount;

  public JRStackFrame(JRVirtualMachine vm, StackFrame underlying, int index) {
    super(vm, underlying);
    this.index = index;
    this.thread = underlying.thread();
    this.underlying = underlying;
    DebuggerIntegration integration = vm.getDebuggerIntegration();
    // Snapshot of the evaluation count when the frame is wrapped. It is -1 without an integration,
    // so any later count makes underlying() fetch the frame again.
    invokeCount = integration != null ? integration.getInvokeCount() : -1;

    long tempId = -1;
    try {
      // Reads a field named "id" from the concrete frame class by reflection. Any failure leaves
      // id at -1.
      Field id = underlying.getClass().getDeclaredField("id");
      id.setAccessible(true);
      tempId = id.getLong(underlying);
    } catch (Exception e) {
      // ignore, the id is only kept as debugging data
    }
    this.id = tempId;
  }

  public JRStackFrame(JRVirtualMachine vm, StackFrame underlying, int index, StackFrame proxyFrame) {
    this(vm, underlying, index);
    this.proxyFrame = proxyFrame;
  }

  /**
   * Determine if this stack frame has a "that" variable and set
   * <code>hasThat</code> accordingly. The method is run lazily.
   */
  private synchronized void init() {
    // Runs once per frame. hasThat is written before initialized is set, so a caller that sees
    // initialized also sees the final hasThat.
    if (!initialized) {
      // On a Griffin VM no frame is treated as having "that".
      if (jrVirtualMachine().isGriffin()) {
        hasThat = false;
      } else {
        Location location = underlying().location();
        String className = location.declaringType().name();
        String methodName = location.method().name();
        hasThat = Configuration.getInstance().fixThat() && RebelConventions.hasThat(className, methodName);
      }
      initialized = true;
    }
  }

  private boolean hasThat() {
    init();
    return hasThat;
  }

  /** This method can be used to get the raw frame that mirrors the real com.sun.jdi frame */
  public StackFrame getTargetFrame() {
    // A proxy frame, when given, takes precedence over the wrapped frame.
    return proxyFrame != null ? proxyFrame : underlying();
  }

  /**
   * Returns the wrapped frame, fetching it again from the thread when
   * invocations have happened since it was last obtained.
   */
  protected StackFrame underlying() {
    synchronized (this) {
      DebuggerIntegration integration = jrVirtualMachine().getDebuggerIntegration();
      // A negative index means the frame cannot be fetched again by position, so the saved frame
      // is always kept.
      if (integration != null && integration.getInvokeCount() > invokeCount && index > -1) {
        // An evaluation has been done since the frame was saved, so the saved
        // StackFrame may have been invalidated - fetch a new one.
        try {
          underlying = thread.frame(index);
        } catch (IncompatibleThreadStateException e) {
        }
        // This advances even when the thread was not suspended and the old frame was kept, so the
        // fetch is not retried until another evaluation happens.
        invokeCount = integration.getInvokeCount();
      }
      return underlying;
    }
  }

  // //////Delegating methods below//////////////

  public List<Value> getArgumentValues() {
    List<Value> values = underlying().getArgumentValues();
    // Drops the first argument whenever hasThat is set, without checking its name. It is removed
    // in place from the list the underlying frame returned.
    if (hasThat() && !values.isEmpty()) {
      values.remove(0);
    }
    return JRWrapper.wrapValues(jrVirtualMachine(), values);
  }

  public Value getValue(LocalVariable arg) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(arg)));
  }

  public Map<LocalVariable, Value> getValues(List<? extends LocalVariable> list) {
    List<? extends LocalVariable> vars = JRWrapper.unwrapLocalVariables(list);
    Map<LocalVariable, Value> values = underlying().getValues(vars);
    Map<LocalVariable, Value> wrapValues = new HashMap<LocalVariable, Value>();
    for (Map.Entry<LocalVariable, Value> var : values.entrySet()) {
      wrapValues.put(JRWrapper.wrap(jrVirtualMachine(), var.getKey()), JRWrapper.wrap(jrVirtualMachine(), var.getValue()));
    }
    return wrapValues;
  }

  public Location location() {
    // The reported location skips generated locations, so it can differ from the underlying
    // frame's location.
    return JRWrapper.wrap(jrVirtualMachine(), StackFrameUtil.findFirstNonGeneratedLocation(underlying().location()));
  }

  public void setValue(LocalVariable arg0, Value arg1) throws InvalidTypeException, ClassNotLoadedException {
    underlying().setValue(JRWrapper.unwrap(arg0), JRWrapper.unwrap(arg1));
  }

  public ObjectReference thisObject() {
    if (hasThat()) {
      try {
        // If "that" is absent or there is no debug information, this falls back to the real this
        // object.
        LocalVariable _that = underlying().visibleVariableByName("that");
        if (_that != null) return JRWrapper.wrap(jrVirtualMachine(), (ObjectReference) underlying().getValue(_that));
      } catch (AbsentInformationException e) {
      }
    }
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thisObject());
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }

  public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
    // The hidden "that" is reported as absent, which matches its removal in visibleVariables().
    if (hasThat() && "that".equals(name)) return null;
    return JRWrapper.wrap(jrVirtualMachine(), underlying().visibleVariableByName(name));
  }

  public List<LocalVariable> visibleVariables() throws AbsentInformationException {
    List<LocalVariable> vars = underlying().visibleVariables();
    // "that" is removed only when it is the first entry. A "that" elsewhere in the list stays
    // visible.
    if (hasThat() && !vars.isEmpty() && "that".equals(vars.get(0).name())) {
      vars.remove(0);
    }
    return JRWrapper.wrapLocalVariables(jrVirtualMachine(), vars);
  }
}
