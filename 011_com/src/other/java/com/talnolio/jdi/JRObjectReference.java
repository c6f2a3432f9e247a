package com.talnolio.jdi;

import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRObjectReference extends JRValue implements ObjectReference {

  private static final Logger log = Logger.getLogger("objectref");

  private boolean changeFields;
  private boolean initialized;
  private boolean reloadableType;

  public JRObjectReference(JRVirtualMachine jr, ObjectReference or) {
    super(jr, or);
  }

  private synchronized void init() {
    if (!initialized) {
      ReferenceType rt = underlying().referenceType();
      if (!(rt instanceof ArrayType)) {
        this.reloadableType = jrVirtualMachine().isReloadableType(rt);
        this.changeFields = Configuration.getInstance().handleFields() && reloadableType;
      }
      initialized = true;
    }
  }

  private boolean changeFields() {
    init();
    return changeFields && jrVirtualMachine().hasReloaded();
  }

  @Override
  protected ObjectReference underlying() {
    return (ObjectReference) super.underlying();
  }

  @Override
  public void disableCollection() {
    underlying().disableCollection();
  }

  @Override
  public void enableCollection() {
    underlying().enableCollection();
  }

  @Override
  public int entryCount() throws IncompatibleThreadStateException {
    return underlying().entryCount();
  }

  @Override
  public Value getValue(Field field) {
    if (changeFields()) {
      return getValues(Arrays.asList(field)).get(field);
    } else {
      return (Value) JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(field)));
    }
  }

  @Override
  public Map<Field, Value> getValues(List<? extends Field> fields) {
    if (jrVirtualMachine().isGriffin()) {
      return getValuesGriffin(fields);
    } else {
      return getValuesRebel(fields);
    }
  }

  private Map<Field, Value> getValuesGriffin(List<? extends Field> fields) {
    Map<Field, Value> values = new HashMap<Field, Value>();
    DebuggerIntegration dbg = jrVirtualMachine().getDebuggerIntegration();
    if (changeFields() && dbg != null) {
      for (Field f : JRWrapper.unwrapFields(fields)) {
        values.put(f, dbg.getFieldValue(underlying(), f));
      }
    } else {
      values.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }
    Map<Field, Value> wrappedValues = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> entry : values.entrySet()) {
      wrappedValues.put(JRWrapper.wrap(jrVirtualMachine(), entry.getKey()), (Value) JRWrapper.wrap(jrVirtualMachine(), entry.getValue()));
    }
    return wrappedValues;
  }

  private Map<Field, Value> getValuesRebel(List<? extends Field> fields) {
    Map<Field, Value> values = new HashMap<Field, Value>();
    if (changeFields()) {
      Map<Field, Field> targetMethods = VmUtil.getTargetFields(fields);
      List<Field> remoteMethodFields = new ArrayList<Field>(targetMethods.keySet());

      List<Field> normalAgentFields = new ArrayList<Field>();
      List<Field> debuggerIntegrationFields = new ArrayList<Field>();
      for (Field field : remoteMethodFields) {
        final String name = field.declaringType().name();
        final boolean groovy = RebelConventions.isVersionedClassName(name);
        if (groovy) {
          debuggerIntegrationFields.add(field);
        } else {
          normalAgentFields.add(field);
        }
      }
      Map<Field, Value> normalAgentValues = underlying().getValues(normalAgentFields);
      for (Map.Entry<Field, Value> entry : normalAgentValues.entrySet()) {
        values.put(targetMethods.get(entry.getKey()), entry.getValue());
      }
      DebuggerIntegration dbg = jrVirtualMachine().getDebuggerIntegration();
      if (dbg != null) {
        for (Field field : debuggerIntegrationFields) {
          Value value = dbg.getFieldValue(underlying(), field);
          values.put(targetMethods.get(field), value);
        }
      }
    } else {
      values.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }
    Map<Field, Value> wrappedValues = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> entry : values.entrySet()) {
      wrappedValues.put(JRWrapper.wrap(jrVirtualMachine(), entry.getKey()), (Value) JRWrapper.wrap(jrVirtualMachine(), entry.getValue()));
    }
    return wrappedValues;
  }

  @Override
  public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {

    jrVirtualMachine().threadStateChanged();
    if (jrVirtualMachine().forceInvokeSingleThread()) {
      options |= ObjectReference.INVOKE_SINGLE_THREADED;
    }

    if (log.isEnabled()) {
      log.log("enter invokeMethod thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() + " all threads=" + ((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
    }

    DebuggerIntegration dbg = jrVirtualMachine().getDebuggerIntegration();
    boolean suspendAllThreads = (dbg != null && (options & ObjectReference.INVOKE_SINGLE_THREADED) == 0);
    try {
      if (suspendAllThreads) {
        synchronized (jrVirtualMachine().threadLock()) {
          dbg.getDebuggerThread().suspend();
        }
      }
      return invokeMethodImpl(thread, method, arguments, options);
    } catch (InvocationException e) {
      InvocationException res = new InvocationException(JRWrapper.wrap(jrVirtualMachine(), e.exception()));
      res.setStackTrace(e.getStackTrace());
      throw res;
    } finally {
      if (suspendAllThreads) {
        synchronized (jrVirtualMachine().threadLock()) {
          dbg.getDebuggerThread().resume();
        }
      }
      if (log.isEnabled()) {
        log.log("exit invokeMethod thread=" + VmUtil.getThreadName(thread) + " method=" + method.declaringType().name() + "#" + method.name() + " suspend=" + thread.suspendCount() + " all threads=" + ((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
      }
    }
  }

  private Value invokeMethodImpl(ThreadReference threadRef, Method method, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    ThreadReference thread = (ThreadReference) JRWrapper.unwrap(threadRef);
    Method targetMethod = VmUtil.getTargetMethod(method);
    ReferenceType clazz = (ReferenceType) JRWrapper.unwrap(method.declaringType());
    List<Value> unrappedArguments = JRWrapper.unwrapValues(arguments);
    DebuggerIntegration dbg = jrVirtualMachine().getDebuggerIntegration();

    if (dbg != null && dbg.hasReplacement(targetMethod)) {
      return (Value) JRWrapper.wrap(jrVirtualMachine(), dbg.invokeReplacedMethod(thread, clazz, underlying(), method.name(), method.signature(), unrappedArguments, options));
    } else if (dbg != null && invokeWithDebuggerIntegration(targetMethod.declaringType())) {
      return (Value) JRWrapper.wrap(jrVirtualMachine(), dbg.invokeMethod(thread, clazz, underlying(), method.name(), method.signature(), unrappedArguments, options));
    } else {
      return invokeMethodFallback(thread, targetMethod, unrappedArguments, options);
    }
  }

  private boolean invokeWithDebuggerIntegration(ReferenceType declaringType) {
    if (!Configuration.getInstance().handleMethods()) {
      return false;
    }
    if (jrVirtualMachine().isGriffin()) {
      init();
      return this.reloadableType && jrVirtualMachine().hasReloaded();
    } else {
      return RebelConventions.isVersionedClassName(declaringType.name());
    }
  }

  private Value invokeMethodFallback(ThreadReference threadRef, Method method, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    return (Value) JRWrapper.wrap(jrVirtualMachine(), underlying().invokeMethod(threadRef, method, arguments, options));
  }

  @Override
  public boolean isCollected() {
    return underlying().isCollected();
  }

  @Override
  public ThreadReference owningThread() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().owningThread());
  }

  @Override
  public ReferenceType referenceType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().referenceType());
  }

  @Override
  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    if (jrVirtualMachine().isGriffin()) {
      setValueGriffin(field, value);
    } else {
      setValueRebel(field, value);
    }
  }

  private void setValueGriffin(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    Field targetField = VmUtil.getTargetField(field);
    Value unwrappedValue = JRWrapper.unwrap(value);
    DebuggerIntegration dbg = jrVirtualMachine().getDebuggerIntegration();
    if (dbg != null && changeFields()) {
      dbg.setFieldValue(underlying(), targetField, unwrappedValue);
    } else {
      underlying().setValue(targetField, unwrappedValue);
    }
  }

  private void setValueRebel(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    Field targetField = VmUtil.getTargetField(field);
    Value unwrappedValue = JRWrapper.unwrap(value);
    DebuggerIntegration dbg = jrVirtualMachine().getDebuggerIntegration();
    if (dbg != null && changeFields()
        && RebelConventions.isVersionedClassName(targetField.declaringType().name())) {
      dbg.setFieldValue(underlying(), targetField, unwrappedValue);
    } else {
      underlying().setValue(targetField, unwrappedValue);
    }
  }

  @Override
  public String toString() {
    return underlying().toString();
  }

  @Override
  public Type type() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }

  @Override
  public long uniqueID() {
    return underlying().uniqueID();
  }

  @Override
  public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException {
    return JRWrapper.wrapThreadReferences(jrVirtualMachine(), underlying().waitingThreads());
  }

  @Override
  public List<ObjectReference> referringObjects(long maxReferrers) {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().referringObjects(maxReferrers));
  }

}
