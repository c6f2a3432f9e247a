/*
 * Helpers for the JDI wrapper. They hide threads and classes marked by RebelConventions from the
 * lists a debugger sees, resolve wrapped fields and methods to their targets, and detect which JDI
 * implementation or VM is in use. The flush and remove helpers reach into the Sun and Eclipse JDI
 * implementations by reflection. Their handles are looked up once into static fields, and each is
 * null when the lookup throws, in which case the matching helper does nothing.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRField;
import com.talnolio.jdi.JRMethod;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmUtil {
  
  private static final String DEBUGGER_THREAD_NAME = "rebel-debugger-thread";
  private static final String CHANGE_DETECTOR_THREAD_NAME = "rebel-change-detector-thread";

  /**
   * A null list, or hiding turned off, returns the same list; otherwise a new list is returned
   * without threads whose name starts with "rebel-".
   */
  public static List<ThreadReference> filterThreads(
      List<ThreadReference> allThreads) {
    if (allThreads == null || !Configuration.getInstance().hideRebelThreads()) {
      return allThreads;
    }
    List<ThreadReference> yourThreads =
        new ArrayList<ThreadReference>(allThreads.size());
    for (ThreadReference threadReference : allThreads) {
      if (!isRebelThread(threadReference)) {
        yourThreads.add(threadReference);
      }
    }
    return yourThreads;
  }
  
  /**
   * Returns null when the thread object has been collected, so the name checks below treat it as
   * not matching.
   */
  public static String getThreadName(ThreadReference threadReference)
  {
    String name = null;
    try
    {
      name = threadReference.name();
    }
    catch (ObjectCollectedException e)
    {
      // do not care
    }
    return name;
  }
  
  public static boolean isRebelThread(ThreadReference threadReference)
  {
    String name = getThreadName(threadReference);
    
    return name != null && name.startsWith("rebel-");
  }
  
  public static boolean isRebelDebuggerThread(ThreadReference threadReference)
  {
    return DEBUGGER_THREAD_NAME.equals(getThreadName(threadReference));
  }
  
  public static boolean isRebelChangeDetectorThread(ThreadReference threadReference)
  {
    return CHANGE_DETECTOR_THREAD_NAME.equals(getThreadName(threadReference));
  }

  /**
   * A class is kept if its name is not a special name, or if it is a versioned class; nothing is
   * filtered for Griffin VMs.
   */
  public static List<ReferenceType> filterGenReferenceTypes(JRVirtualMachine vmr,
      List<ReferenceType> all_classes) {
    if (all_classes == null || !Configuration.getInstance().hideRebelClasses()) {
      return all_classes;
    }
    else if(vmr.isGriffin())
    {
        return all_classes;        
    }
    List<ReferenceType> your_classes =
        new ArrayList<ReferenceType>(all_classes.size());
    for (ReferenceType referenceType : all_classes) {
      String name = referenceType.name();
      if (!RebelConventions.isRebelClassName(name) ||
          RebelConventions.isVersionedClassName(name)) {
        your_classes.add(referenceType);
      }
    }
    return your_classes;
  }

  /**
   * The Griffin marker type is dropped by equals into a new list; for other VMs the list itself is
   * returned.
   */
  public static <T extends ReferenceType> List<T> filterGriffinMarker(
      JRVirtualMachine vm, List<T> l) {
    if (l == null) {
      return null;
    }
    if (!vm.isGriffin()) {
      return l;
    }
    List<T> list = new ArrayList<T>(l.size());
    for (T t : l) {
      if (t.equals(vm.getGriffinMarker())) {
        continue;
      }
      list.add(t);
    }
    return list;
  }

  /**
   * Keys are the targets from getTargetField and values are the unwrapped inputs, in input order.
   * Two inputs with the same target collapse into one entry holding the later field.
   */
  public static Map<com.sun.jdi.Field, com.sun.jdi.Field> getTargetFields(List<? extends com.sun.jdi.Field> allFields) {
    if (allFields == null) {
      return null;
    }
    Map<com.sun.jdi.Field, com.sun.jdi.Field> map = new LinkedHashMap<com.sun.jdi.Field, com.sun.jdi.Field>();
    for (com.sun.jdi.Field f : allFields) {
      map.put(getTargetField(f), JRWrapper.unwrap(f));
    }
    return map;
  }

  /**
   * The field is first raised to its wrapper. A versioned field with a proxy field resolves to
   * that proxy, any other JRField resolves to its unwrapped form, and a non-JRField comes back as
   * given.
   */
  public static com.sun.jdi.Field getTargetField(com.sun.jdi.Field f) {
    if (f == null) {
      return null;
    }
    com.sun.jdi.Field fdoelgers = JRWrapperProxy.up(f);
    if (!(fdoelgers instanceof JRField)) {
      return f;
    }
    JRField proxyField = (JRField) fdoelgers;
    if (proxyField.isVersionedField() &&
        proxyField.proxyField() != null) {
      return proxyField.proxyField();
    }
    return JRWrapper.unwrap(proxyField);
  }
  
  /**
   * Resolves methods by the same rules as getTargetField.
   */
  public static com.sun.jdi.Method getTargetMethod(com.sun.jdi.Method m) {
    if (m == null) {
      return null;
    }
    com.sun.jdi.Method mdoelgers = JRWrapperProxy.up(m);
    if (!(mdoelgers instanceof JRMethod)) {
      return m;
    }
    JRMethod proxyMethod = (JRMethod) mdoelgers;
    if (proxyMethod.isVersionedMethod() &&
        proxyMethod.proxyMethod() != null) {
      return proxyMethod.proxyMethod();
    }
    return JRWrapper.unwrap(proxyMethod);
  }

  /**
   * Returns false as soon as the Integration class is loaded. Otherwise it returns true only when
   * the VM reports at least one thread and the first one is not suspended, so an empty thread list
   * gives false.
   */
  public static boolean isNotRebelVm(VirtualMachine vm) {
    List<ReferenceType> integrationTypes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
    boolean seesIntegration = !integrationTypes.isEmpty();
    if (seesIntegration) {
      return false;
    }
    // only the first reported thread is inspected
    boolean firstRunning = false;
    Iterator<ThreadReference> threads = vm.allThreads().iterator();
    if (threads.hasNext()) {
      if (threads.next().isSuspended()) {
        return false;
      }
      firstRunning = true;
    }
    return firstRunning;
  }

  public static void flushTypes(List<ReferenceType> allClasses) {
    for (ReferenceType type : allClasses) {
      flushType(type);
    }
  }
  
  /**
   * A reflective handle made accessible for flushTypeSun; it is null if the lookup throws.
   */
  private static Method typeFlushMethodSun = getTypeFlushMethodSun();
  
  private static Method getTypeFlushMethodSun() {
    try {
      Class<?> refImpl = Class.forName("com.sun.tools.jdi.ReferenceTypeImpl");
      Method m =
          refImpl.getDeclaredMethod("noticeRedefineClass");
      m.setAccessible(true);
      return m;
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * The Eclipse VM's reference type cache, which is read and then pruned in flushTypeEclipse
   * together with the type ID handle below.
   */
  private static Field typeCacheFielddEclipse = getTypeCacheFielddEclipse();
  
  private static Field getTypeCacheFielddEclipse() {
    try {
      Class<?> vmImpl = Class.forName("org.eclipse.jdi.internal.VirtualMachineImpl");
      Field f = vmImpl.getDeclaredField("fCachedReftypes");
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      return null;
    }
  }
  
  private static Method typeIdMethoddEclipse = getTypeIdMethoddEclipse();
  
  private static Method getTypeIdMethoddEclipse() {
    try {
      Class<?> refImpl = Class.forName("org.eclipse.jdi.internal.ReferenceTypeImpl");
      Method m =
          refImpl.getDeclaredMethod("getRefTypeID");
      m.setAccessible(true);
      return m;
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Both flushes are tried, and each returns at once unless the type belongs to its
   * implementation, judged by the class name prefix.
   */
  public static void flushType(ReferenceType type) {
    flushTypeSun(type);
    flushTypeEclipse(type);    
  }
  

  
private static void flushTypeSun(ReferenceType type) {
    
    if (typeFlushMethodSun == null) {
      return;
    }
    
    // Only Sun implementation types are passed on, since the reflective method is declared there;
    // any failure on invoke is ignored.
    if (!type.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return;
    }
    
    try {
      typeFlushMethodSun.invoke(type);
    } catch (Exception e) {
    
    }
  }
  
  /**
   * Removes the type's entry from the Eclipse VM cache by its type ID. The remove method is looked
   * up on the cache's runtime class on every call, and any reflective failure is ignored.
   */
  private static void flushTypeEclipse(ReferenceType type) {
    if (typeCacheFielddEclipse == null || typeIdMethoddEclipse == null) {
      return;
    }
    if (type.getClass().getName().startsWith("org.eclipse.jdi.internal")) {
      try {
        VirtualMachine vm = type.virtualMachine();
        Object cache = typeCacheFielddEclipse.get(vm);
        
        Method remove = cache.getClass().getDeclaredMethod("remove", java.lang.Object.class);
        Object id = typeIdMethoddEclipse.invoke(type);
        remove.invoke(cache, id);
      } catch (Exception e) {
        return;
      }
    } 
   
  }
  
  private static Method typeRemoveMethodSun = getTypeRemoveMethodSun();
  
  private static Method getTypeRemoveMethodSun() {
    try {
      Class<?> vmImpl = Class.forName("com.sun.tools.jdi.VirtualMachineImpl");
      Method m =
          vmImpl.getDeclaredMethod("removeReferenceType", String.class);
      m.setAccessible(true);
      return m;
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Unregisters the type by its signature in a Sun VM. With another VM or a missing handle it does
   * nothing, and errors are ignored.
   */
  public static void removeReferenceType(ReferenceType type) {    
    
    VirtualMachine vm = type.virtualMachine();
    
    if (typeRemoveMethodSun == null) {
      return;
    }
    if (!vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return;
    }
   
    try {      
      typeRemoveMethodSun.invoke(vm, type.signature());
    } catch (Exception e) {
      return;
    }    
  }
  
  /**
   * Scans the current Java thread's own stack, not the debuggee's, for any caller whose class name
   * contains JavaHotCodeReplaceManager.
   */
  public static boolean popToProxyFrame() {
    StackTraceElement[] ste = Thread.currentThread().getStackTrace();
    for (StackTraceElement s : ste) {
      String name = s.getClassName();
      if (name != null && name.contains("JavaHotCodeReplaceManager")) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * A JRVirtualMachine is unwrapped so that the check looks at the class of the underlying VM.
   */
  public static boolean isEclipseVMImpl(VirtualMachine vm) {
    if (vm == null) {
      return false;
    }
    if (vm instanceof JRVirtualMachine) {
      JRVirtualMachine jrVm = (JRVirtualMachine) vm;
      return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(
          jrVm.underlying().getClass().getName());
    }
    return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(vm.getClass().getName());    
  }

  /**
   * Names the set's suspend policy, and any value outside the three JDI constants throws
   * IllegalArgumentException.
   */
  public static String getSuspendPolicy(EventSet evts) {
    int policy = evts.suspendPolicy();
    switch (policy) {
    case EventRequest.SUSPEND_NONE:
      return "NONE";
    case EventRequest.SUSPEND_EVENT_THREAD:
      return "THREAD";
    case EventRequest.SUSPEND_ALL:
      return "ALL";
    }
    throw new IllegalArgumentException(String.valueOf(policy));
  }

  /**
   * Builds the class@hex form of Object.toString from the identity hash, so an overridden toString
   * or hashCode has no effect on it.
   */
  public static String identityToString(Object obj) {
    if (obj == null) {
      return "null";
    }
    return obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
  }

  /**
   * True only when the VM reports the name "Dalvik"; a null VM gives false.
   */
  public static boolean isAndroid(VirtualMachine vm) {
    if (vm == null) {
      return false;
    }
    return "Dalvik".equals(vm.name());
  }

}
