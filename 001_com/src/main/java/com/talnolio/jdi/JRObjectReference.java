/*
 * Wraps an object reference in the target VM so that field reads, field writes and method calls
 * can reach state held in versioned classes after a reload. A lazily computed flag says whether
 * this object's type is reloadable and field handling is enabled; it takes effect only once the VM
 * reports a reload. getValues and setValue branch on isGriffin(): one branch sends every field
 * through the DebuggerIntegration, the other splits proxy fields from versioned fields and uses
 * the integration only for the versioned ones. invokeMethod picks among a replacement method, the
 * integration and a direct call. Returned fields and values are wrapped again before they reach
 * the caller.
 */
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
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.VmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a wrapper for {@link ObjectReference}.
 */
public class JRObjectReference extends JRValue implements ObjectReference {

  /**
   * Cached result of the reloadable-type check; stays false for arrays. Guarded by initialized.
   */
  private boolean changeFields;
  private boolean initialized;
  
  /**
   * @param virtualMachine Corresponding virtual machine.
   * @param underlying     {@link ObjectReference} to mimic.
   */
  public JRObjectReference(JRVirtualMachine virtualMachine, ObjectReference underlying) {
    super(virtualMachine, underlying);
  }
  
  /**
   * Synchronized, so the type lookup runs once and both fields are written together even when
   * callers arrive concurrently.
   */
  private synchronized void initChangeFields() {
    if (!initialized) {
      ReferenceType type = underlying().referenceType();
      boolean isArrayType = (type instanceof ArrayType);
      // todo: this could be cached
      if (!isArrayType) { 
        // changeFields is only active for reloadable types 
        changeFields = Configuration.getInstance().handleFields() && jrVirtualMachine().isReloadableType(type);
      }
      initialized = true;
    }
  }
  
  private boolean changeFields() {
    initChangeFields();
    // The reload check is repeated on every call, so field handling switches on at the VM's first
    // reload without running initialization again.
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
    // FIX: this could be optimized
    if (changeFields()) {
      // Hands a one-element list to getValues and reads the entry back by the same field.
      return getValues(Arrays.asList(field)).get(field);
    } else {
      // Without redirection the field is unwrapped, read directly, and its value wrapped.
      return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(field)));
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
    Map<Field, Value> map = new HashMap<Field, Value>();
  
    // May be null; in that case even reloadable objects fall back to direct reads.
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      
    if (changeFields() && di != null) {
      // access all field values thru the debugger integration
      List<? extends Field> unwrapped = JRWrapper.unwrapFields(fields);
      // Each field is read on its own through the integration rather than in one batch call.
      for (Field f : unwrapped) {
        Value v = di.getFieldValue(underlying(), f);
        map.put(f, v);
      }
    } else {
      map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }
    
    // wrap the result
    Map<Field, Value> result = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> e : map.entrySet()) {
      result.put(
        JRWrapper.wrap(jrVirtualMachine(), e.getKey()), 
        JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }
    return result;
  }
  
  private Map<Field, Value> getValuesRebel(List<? extends Field> fields) {
    Map<Field, Value> map = new HashMap<Field, Value>();
    
    if (changeFields()) {
      // get all target fields and split them into target proxy fields and into versioned fields
      Map<Field,Field> targetFields = VmUtil.getTargetFields(fields);
      List<Field> unwrapped = new ArrayList<Field>(targetFields.keySet());  
      List<Field> proxyFields = new ArrayList<Field>();
      List<Field> verFields = new ArrayList<Field>();
      
      for (Field f : unwrapped) {
        // Fields are sorted by the name of the target field's declaring class.
        if (RebelConventions.isVersionedClassName(f.declaringType().name())) {
          verFields.add(f);
        } else { 
          proxyFields.add(f);
        }          
      }
  
      // get the values of proxy fields thru underlying ObjectReference           
      Map<Field, Value> tmp = underlying().getValues(proxyFields);
      // Proxy fields are read in one batch through the underlying reference, and each result is
      // re-keyed to the field the caller asked for.
      for (Map.Entry<Field, Value> e : tmp.entrySet()) {      
        map.put(targetFields.get(e.getKey()), e.getValue());
      }

      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      
      // get the values of versioned fields thru the debugger integration
      if (di != null) {
        // Versioned fields are read only through the integration; when it is null these fields are
        // left out of the returned map.
        for (Field f : verFields) {
          Value v = di.getFieldValue(underlying(), f);
          map.put(targetFields.get(f), v);
        }
      }
    } else {
      // With no reload or no reloadable type, all fields are unwrapped and read in one direct
      // batch.
      map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));      
    }
    
    // wrap the result
    Map<Field, Value> result = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> e : map.entrySet()) {
      result.put(
        JRWrapper.wrap(jrVirtualMachine(), e.getKey()), 
        JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
    }
    return result;
  }

  @Override
  public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options) 
  throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    // JRWrappedCall gives the callback both the wrapper-level method and the resolved target
    // method; the caller's thread, method, arguments and options enter through invoke at the end.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(jrVirtualMachine(), Value.class, new JRWrappedCall.Call<Value>() {
      @Override
      public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod, 
        List<? extends Value> args, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
              
        // The declaring type is unwrapped so the integration receives a raw ReferenceType.
        ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
        
        DebuggerIntegration di = JRObjectReference.this.jrVirtualMachine().getDebuggerIntegration();
          
        // Order matters: a registered replacement wins over every other route, and both
        // integration routes pass the wrapper's name and signature, which hide versioning, rather
        // than the target method's.
        if (di != null && di.hasReplacement(targetMethod)) {
          return di.invokeReplacedMethod(t, targetType, JRObjectReference.this.underlying(), jrMethod.name(), jrMethod.signature(), args, options);
        } else if (di != null && JRObjectReference.this.invokeWithDebuggerIntegration(targetMethod.declaringType())) {
          return di.invokeMethod(t, targetType, JRObjectReference.this.underlying(), jrMethod.name(), jrMethod.signature(), args, options);
        } else {
          // invoke directly on the underlying reference
          return JRObjectReference.this.underlying().invokeMethod(t, targetMethod, args, options);            
        }
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }
  
  /**
   * False when method handling is switched off; true for every type under isGriffin(); otherwise
   * true only when the declaring class is versioned.
   */
  private boolean invokeWithDebuggerIntegration(ReferenceType declaringType) {
    if (!Configuration.getInstance().handleMethods()) { 
      return false;
    } else if (jrVirtualMachine().isGriffin()) {
      return true;
    } else {
      return RebelConventions.isVersionedClassName(declaringType.name());
    }    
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
    // The field is resolved to its target field and the value unwrapped before either route is
    // taken.
    Field f = VmUtil.getTargetField(field);
    Value v = JRWrapper.unwrap(value);    
    // just use our debugger integration if it is capable
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    // Unlike setValueRebel, any field is written through the integration once field handling is
    // active.
    if (di != null && changeFields()) {
      di.setFieldValue(underlying(), f, v);
    } else {
      underlying().setValue(f, v);
    }
  }
  
  private void setValueRebel(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    Field f = VmUtil.getTargetField(field);
    Value v = JRWrapper.unwrap(value);
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    // Only fields declared in a versioned class go through the integration; proxy and ordinary
    // fields are set directly.
    if (di != null && changeFields() && RebelConventions.isVersionedClassName(f.declaringType().name())) {
      di.setFieldValue(underlying(), f, v);
    } else {
      underlying().setValue(f, v);
    }
  }  
  
  @Override
  public String toString() {
    // Delegates fully, so the text is that of the raw reference.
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
    // Both the list and each referrer are wrapped; maxReferrers is passed through unchanged.
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().referringObjects(maxReferrers));
  }
}
