/*
 * Drives a helper class inside the debuggee through JDI. Attaching calls a factory's attach method
 * on a suspended control thread and keeps the Class object it returns. After that, reflective
 * requests go through static methods of that class: invoking methods, getting and setting fields,
 * listing declared members and triggering class reload checks. Invoker objects are cached per
 * method; they serialize calls on the control thread with a reentrant lock and retry on
 * thread-state errors. Each call runs under timed watchdog tasks that resume threads which may
 * block it. Arguments are boxed and results unboxed by converters picked from an ASM descriptor.
 * Mirrors created in the debuggee are kept from garbage collection by a CollectionContext until
 * the operation ends.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InternalException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidValue;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.proxy.SunObjectReferenceProxyFactory;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.objectweb.shadedzt.asm.Type;

/**
 * Represents instrumented debugger-support class.
 */
public class DebuggerIntegration {

  /**
   * Logging channel for this class; most calls check isEnabled first so message strings are only
   * built when logging is on.
   */
  private static final Logger log = Logger.getLogger("di");

  /**
   * Protocol version passed as the first two int arguments to the factory's attach method.
   */
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_VERSION = 0;
  /**
   * One scheduler thread shared by every instance runs the deadlock watchdogs of
   * invokeDebuggerMethod, so those tasks never run at the same time.
   */
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  private final VirtualMachine vm;
  private final JRVirtualMachine jrvm;
  private final ClassType debuggerIntegrationType;
  private final ThreadReference diControlThread;
  /**
   * True when the helper declares checkAndReload(Class[]); checkAndReload then sends all types in
   * one call instead of one call per type.
   */
  private final boolean hasCheckAndReloadArray;
  /**
   * Held only while the debugger control thread is running an invocation; reentrant because
   * invokeReplacedMethod and invokeMethod lock and then call invokeOnThread, which locks again on
   * the same Java thread.
   */
  private final ReentrantLock diControlThreadLocker = new ReentrantLock();

  public DebuggerIntegration(JRVirtualMachine jrvm, ClassType type, ThreadReference diControlThread) {
    this.debuggerIntegrationType = type;
    this.diControlThread = diControlThread;
    this.jrvm = jrvm;
    // Registers the control thread with the wrapper VM before any invocation is made on it.
    jrvm.setDebuggerThread(diControlThread);
    this.vm = jrvm.underlying();

    // checkAndReload takes either a Class[] or a single Class
    Method m = debuggerIntegrationType.concreteMethodByName("checkAndReload", "([Ljava/lang/Class;)V");
    hasCheckAndReloadArray = m != null;

    // Must run last: it already invokes helper methods, which depend on debuggerIntegrationType,
    // diControlThread and vm being assigned above.
    initReplacementMethods();
  }

  /**
   * Entry point for attaching; attachCompleted is signalled in the finally block whether doAttach
   * succeeds, fails or throws.
   */
  public static void tryAttach(JRVirtualMachine vm, ClassType factoryType, ThreadReference tr) {
    if (log.isEnabled()) {
      log.log("debugger control thread suspended " + tr.suspendCount());
    }
    try {
      AttachStatus attachStatus = doAttach(vm, factoryType, tr);
      if (log.isEnabled()) {
        log.log("attach result = " + attachStatus);
      }
    }
    finally {
      vm.attachCompleted();
    }
  }

  /**
   * Result of doAttach; it is only logged.
   */
  private static enum AttachStatus {
    SUCCESS, FAILURE
  }

  /**
   * atach debugger modifications to debuggee VM
   * 
   * @return status after attach
   */
  private static AttachStatus doAttach(JRVirtualMachine vm, ClassType factoryType, ThreadReference thread) {
    // The IDE identification is read both as a numeric code and as a description; which one is
    // sent depends on the attach overload the factory declares.
    long ideCode = Configuration.getInstance().ideIdentificationAsCode();
    String ideIdentification = Configuration.getInstance().ideIdentification();
    if (log.isEnabled()) {
      log.log("Attaching major=" + MAJOR_VERSION + ", minor=" + MINOR_VERSION + " with IDE code '0x" + Long.toHexString(ideCode).toUpperCase() + "' and description '" + ideIdentification + "'.");
    }
    VirtualMachine underlyingVm = vm.underlying();
    // Holds the String argument mirror when the String overload is used; it is released in the
    // finally block after the call.
    CollectionContext cc = new CollectionContext();
    try {
      List<Value> arguments = new ArrayList<Value>();
      arguments.add(underlyingVm.mirrorOf(MAJOR_VERSION));
      arguments.add(underlyingVm.mirrorOf(MINOR_VERSION));
      //now we have to add the IDE description

      // prefer the attach method that takes the IDE identification as a long
      final Method methodWithIDEIdentifierAsLong = factoryType.concreteMethodByName("attach", "(IIJ)Ljava/lang/Object;");
      final Method methodToCall;
      // fall back to the deprecated attach method that takes the IDE identification as a String
      if(methodWithIDEIdentifierAsLong == null) {
        // Created with collection disabled so the string mirror cannot be collected between
        // creation and the attach invocation.
        final StringReference ideIdentificationRef = createString(vm, cc, ideIdentification); 
        final Method deprecatedMethodWithIDEIdentifierAsString = factoryType.concreteMethodByName("attach", "(IILjava/lang/String;)Ljava/lang/Object;");
        methodToCall = deprecatedMethodWithIDEIdentifierAsString;
        arguments.add(ideIdentificationRef);
      } else {
        methodToCall = methodWithIDEIdentifierAsLong;
        arguments.add(underlyingVm.mirrorOf(Configuration.getInstance().ideIdentificationAsCode()));
      }

      if (log.isEnabled()) {
        log.log("invoke attach on " + thread.name() + " " + thread.suspendCount());
      }
      // The control thread is both the debugger thread and the target thread here, so the
      // contender watchdog in invokeDebuggerMethod is active during attach.
      Value result = invokeDebuggerMethod(underlyingVm, thread, thread, factoryType, methodToCall, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
      // Any other result, including null, skips the success path and ends as FAILURE without a
      // CANT_ATTACH event.
      if (result instanceof ClassObjectReference) {
        // If an integration is already set, attach is treated as a reattach: no new instance is
        // built and the existing one is kept.
        if (vm.isDebuggerIntegrationSet()) {
          if (log.isEnabled()) {
            log.log("debugger reatached");
          }
          return AttachStatus.SUCCESS;
        }
        // The returned Class object reflects the helper class whose static methods every later
        // invocation calls.
        ClassType type = (ClassType)((ClassObjectReference)result).reflectedType();
        DebuggerIntegration di = new DebuggerIntegration(vm, type, thread);
        if (vm.isGriffin()) {
          attachGriffin(vm, di);
        }
        vm.attachSuccess(di);
        StaticNotifier.fireEvent(StaticNotifier.Event.ATTACHED, vm);
        return AttachStatus.SUCCESS;
      }
    }
    catch (Exception e) {
      StaticNotifier.fireEvent(StaticNotifier.Event.CANT_ATTACH, vm, e);
      if (log.isEnabled()) {
        log.log("Failed to attach.");
        log.error(e);
      }
    }
    finally {
      // Re-enabling collection talks to the debuggee, so a disconnect here is swallowed to avoid
      // masking the attach result.
      try {
        cc.release();
      }
      catch (VMDisconnectedException e) {
        // ignore
      }
    }
    return AttachStatus.FAILURE;
  }

  private StringReference createString(CollectionContext cc, String s) {
    return createString(jrvm, cc, s);
  }

  /**
   * Loops until a string mirror is both created and protected: if the debuggee collects the new
   * string before disableCollection runs, ObjectCollectedException is thrown and a fresh mirror is
   * made. The loop has no retry limit.
   */
  private static StringReference createString(JRVirtualMachine jrvm, CollectionContext cc, String s) {
    VirtualMachine vm = jrvm.underlying();
    while (true) {
      try {
        StringReference sr = vm.mirrorOf(s);
        disableCollection(jrvm, cc, sr);
        return sr;
      }
      catch (ObjectCollectedException e) {
        // retry
      }
    }
  }

  private void disableCollection(CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
    disableCollection(jrvm, cc, or);
  }

  /**
   * When the VM cannot disable collection the reference is neither protected nor tracked, so
   * release never touches it. Tracking happens only after disableCollection succeeds.
   */
  private static void disableCollection(JRVirtualMachine vm, CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
    if (!vm.canDisbleGC()) {
      return;
    }
    or.disableCollection();
    cc.add(or);
  }

  /**
   * Collection Context used for batch collection management.
   * Do not enable collection of single object, use this instead to release at the end of multiple collection disable operations.
   *
   */
  private static class CollectionContext {
    /**
     * A set, so the same reference added twice is re-enabled only once on release.
     */
    Set<ObjectReference> collectionDisalbed = new HashSet<ObjectReference>();

    void add(ObjectReference or) {
      collectionDisalbed.add(or);
    }

    /**
     * Re-enables collection for every tracked reference; callers run this in finally blocks after
     * the mirrors are no longer needed by the debuggee call.
     */
    void release() {
      for (ObjectReference or : collectionDisalbed) {
        or.enableCollection();
      }
    }
  }

  private ThreadReference getDebuggerThread() {
    return diControlThread;
  }

  /**
   * Number of entries into the control-thread lock. A nested entry, such as invokeMethod followed
   * by invokeOnThread, counts twice. Volatile so readers on other threads see updates.
   */
  private volatile int invokeCount = 0;

  public int getInvokeCount() {
    return invokeCount;
  }

  /**
   * Makes three helper calls on the control thread and stores their results on the wrapper VM;
   * called from doAttach before attachSuccess.
   */
  private static void attachGriffin(JRVirtualMachine vm, DebuggerIntegration di) {
    vm.setGriffinMarker(di.getGriffinMarkertClass());
    vm.setGriffinObject(di.getGriffinObjectClass());
    vm.setGriffinStackTraceClasses(di.getGriffinStackTraceClasses());
  }

  /**
   * Sends the class's Class mirror to the helper and returns the type reflected by the Class it
   * returns, or null when the helper returns null.
   */
  public ReferenceType getCurrentClass(ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("getCurrentClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    return readClassType(di.invoke(klass.classObject()));
  }

  /**
   * Returns false when the helper does not declare isReloadableClass, instead of failing.
   */
  public boolean isReloadableClass(ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("isReloadableClass", "(Ljava/lang/Class;)Z");
    if (di == null) {
      return false;
    }

    BooleanValue bv = (BooleanValue)(BooleanValue)di.invoke(klass.classObject());
    return bv.booleanValue();
  }

  private ReferenceType getGriffinMarkertClass() {
    SilentDebuggerInvoker di = getSilentInvoker("getMarkerClass", "()Ljava/lang/Class;");
    return readClassType(di.invoke());
  }

  private ReferenceType getGriffinObjectClass() {
    SilentDebuggerInvoker di = getSilentInvoker("getObjectClass", "()Ljava/lang/Class;");
    return readClassType(di.invoke());
  }

  /**
   * Three outcomes: no helper method gives an empty list, a null array gives null, and otherwise
   * each element is read as a Class mirror. A null element becomes a null entry.
   */
  private List<ReferenceType> getGriffinStackTraceClasses() {
    SilentDebuggerInvoker di = getSilentInvoker("getStackTraceClasses", "()[Ljava/lang/Class;");
    if (di == null) {
      return Collections.emptyList();
    }

    Value v = di.invoke();
    if (v == null) {
      return null;
    }

    if (((ArrayReference)v).length() == 0) {
      return Collections.emptyList();
    }

    List<ReferenceType> result = new ArrayList<ReferenceType>();
    for (Value clazz : ((ArrayReference)v).getValues()) {
      result.add(readClassType(clazz));
    }
    return result;
  }

  /**
   * Expects a java.lang.Class mirror; null passes through as null, and any other value type fails
   * the cast.
   */
  private ReferenceType readClassType(Value v) {
    if (v == null) {
      return null;
    }
    return ((ClassObjectReference)v).reflectedType();
  }

  /**
   * Original type to replacement methods, keyed by method name joined with the original
   * descriptor, for example "foo" and "(I)V" give "foo(I)V".
   */
  private final Map<ReferenceType, Map<String, Method>> replacedMethods = new HashMap<ReferenceType, Map<String, Method>>();

  /**
   * Static methods never have replacements; the lookup uses the declaring type, so an inherited
   * method is only found under the type that declares it.
   */
  public boolean hasReplacement(Method m) {
    if (m.isStatic())
      return false;
    return getReplacement(m.declaringType(), m.name(), m.signature()) != null;
  }

  private Method getReplacement(ReferenceType rt, String name, String desc) {
    Map<String, Method> m = replacedMethods.get(rt);
    return m != null ? m.get(name+desc) : null;
  }

  /**
   * Each row from the helper is an Object[] with the original class at index 0 and the replacement
   * class at index 1. Only public, static, non-synthetic replacement methods are considered. The
   * key uses the descriptor with its first argument removed, matching invokeReplacedMethod, which
   * prepends the receiver as that first argument.
   */
  private void initReplacementMethods() {
    List<Value> values = getReplacementMethods();
    if (values == null) {
      return;
    }

    for (Value v : values) {
      List<Value> data = ((ArrayReference)v).getValues();
      ReferenceType origType = readClassType(data.get(0));
      ReferenceType replacementType = readClassType(data.get(1));
      for (Method m : replacementType.methods()) {
        if (m.isStatic() && m.isPublic() && !m.isSynthetic()) {
          String name = m.name();
          String desc = m.signature();
          String origDesc = TypeUtil.removeFirstArgument(desc);
          // A replacement with no same-named method of the reduced descriptor in the original type
          // is logged and skipped.
          if (origType.methodsByName(name, origDesc).isEmpty()) {
            log.log("Method matching replacement method '" + name + origDesc + "'not found from '" + origType + "'");
            continue;
          }
          Map<String, Method> map = replacedMethods.get(origType);
          if (map == null) {
            map = new HashMap<String, Method>();
            replacedMethods.put(origType, map);
          }
          // A later replacement with the same key overwrites an earlier one.
          map.put(name + origDesc, m);
          log.log("Found replacement method '" + name + origDesc + "' from '" + origType + "'");
        }
      }
    }
  }

  /**
   * Calls the static replacement found by getReplacement, passing thisObject as its first
   * argument. Callers check hasReplacement first; without a registered replacement m is null.
   * Arguments are passed as-is, without boxing.
   */
  public Value invokeReplacedMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject, String methodName, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    // drop INVOKE_NONVIRTUAL if it is set
    options &= ~ObjectReference.INVOKE_NONVIRTUAL;

    final Method m = getReplacement(klass, methodName, methodDesc);
    // Invokes on the replacement's own declaring class rather than the helper class.
    DebuggerInvoker di = new DebuggerInvoker(m, (ClassType)m.declaringType());
    List<Value> arguments = new ArrayList<Value>();
    arguments.add(thisObject);
    arguments.addAll(values);

    // serialize invocations made on the debugger control thread
    enterInvoke(tr);
    try {
      return di.invokeOnThread(tr, arguments, options);
    }
    finally {
      exitInvoke(tr);
    }
  }

  /**
   * Returns null when the helper lacks the method or returns null, and an empty list for a
   * zero-length array; initReplacementMethods then registers nothing.
   */
  private List<Value> getReplacementMethods() {
    SilentDebuggerInvoker di = getSilentInvoker("getReplacementMethods", "()[[Ljava/lang/Object;");
    if (di == null) {
      return null;
    }

    Value v = di.invoke();
    if (v == null) {
      return null;
    }

    if (((ArrayReference)v).length() == 0) {
      return Collections.emptyList();
    }

    return ((ArrayReference)v).getValues();
  }

  /**
   * The context stays open until the descriptors are read, so the returned array and its rows
   * remain reachable in the debuggee while being read.
   */
  public List<RebelMethodDescriptor> getDeclaredMethods(ReferenceType klass) {
    CollectionContext cc = new CollectionContext();
    try {
      return readMethodDescriptors(doGetDeclaredMethods(cc, klass));
    }
    finally {
      cc.release();
    }
  }

  /**
   * Each value is an Object[] row decoded by RebelMethodDescriptor.read; a null list passes
   * through as null.
   */
  private static List<RebelMethodDescriptor> readMethodDescriptors(List<Value> values) {
    if (values == null) {
      return null;
    }

    List<RebelMethodDescriptor> result = new ArrayList<RebelMethodDescriptor>(values.size());
    for (Value v : values) {
      List<Value> data = ((ArrayReference)v).getValues();
      RebelMethodDescriptor md = RebelMethodDescriptor.read(data);
      result.add(md);
    }
    return result;
  }

  /**
   * If the returned array is collected before its collection can be disabled, the whole helper
   * call is repeated to obtain a fresh array.
   */
  private List<Value> doGetDeclaredMethods(CollectionContext cc, ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("getDeclaredMethods", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
    Value v = null;
    while (true) {
      try {
        v = di.invoke(klass.classObject());
        if (v == null) {
          return null;
        }
        ObjectReference or = (ObjectReference)v;
        disableCollection(cc, or);
        cc.add(or);
      }
      catch (ObjectCollectedException e) {
        continue;
      }
      if (((ArrayReference)v).length() == 0) {
        return Collections.emptyList();
      }
      return ((ArrayReference)v).getValues();
    }
  }

  /**
   * Turns a constructor descriptor into one returning the class, so the result is unboxed as an
   * object. For example "(I)V" on a class with signature "Lcom/x/Foo;" becomes "(I)Lcom/x/Foo;".
   * The helper receives "<init>" with a null receiver.
   */
  public ObjectReference newInstance(ThreadReference tr, ReferenceType klass, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    methodDesc = methodDesc.substring(0, methodDesc.length()-1) + klass.signature();
    return (ObjectReference)invokeMethod(tr,
        klass,
        null,
        "<init>",
        methodDesc, values, options);
  }

  /**
   * Sends the call through the helper's invokeMethod(Class, Object, String, String, Object[]): the
   * name and descriptor go as protected string mirrors, and the arguments as a boxed Object[]. The
   * Object result is unboxed according to the descriptor's return type.
   */
  public Value invokeMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject, String methodName, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    // drop INVOKE_NONVIRTUAL if it is set
    options &= ~ObjectReference.INVOKE_NONVIRTUAL;

    DebuggerInvoker di = getInvoker("invokeMethod", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    CollectionContext cc = new CollectionContext();

    List<Value> arguments = new ArrayList<Value>();
    arguments.add(klass.classObject());
    arguments.add(thisObject);
    StringReference nameRef = createString(cc, methodName);
    StringReference descRef = createString(cc, methodDesc);
    arguments.add(nameRef);
    arguments.add(descRef);

    // serialize invocations made on the debugger control thread
    enterInvoke(tr);
    try {
      // Boxing runs inside the lock because it also invokes wrapper constructors on tr.
      arguments.add(_boxArguments(tr, cc, methodDesc, values));
      return _unboxReturnValue(tr, di.invokeOnThread(tr, arguments, options), methodDesc);
    }
    finally {
      exitInvoke(tr);
      // Collection is re-enabled only after the lock is released and the result has been unboxed.
      cc.release();
    }
  }

  /**
   * Builds an Object[] of values.size() slots and fills one slot per parameter in the descriptor,
   * so values must hold at least that many entries. For example "(IJ)V" with an IntegerValue and a
   * LongValue yields wrapper objects of Integer and Long at slots 0 and 1.
   */
  private ArrayReference _boxArguments(ThreadReference tr, CollectionContext cc, String methodDescriptor,
                                       List<? extends Value> values) throws ClassNotLoadedException, InvalidTypeException {
    ArrayReference objectArray = createArray(tr, cc, Object[].class, values.size());
    Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
    for (int i = 0; i < parameterTypes.length; i++) {
      Type t = parameterTypes[i];
      objectArray.setValue(i, _boxValue(tr, cc, values.get(i), t));
    }
    return objectArray;
  }

  private boolean isDIControlThread(ThreadReference tr) {
    if (tr == null) {
      return false;
    }
    // Identity check first; equals covers distinct mirror objects for the same thread.
    return tr == diControlThread || tr.equals(diControlThread);
  }

  private ObjectReference _boxValue(ThreadReference tr, CollectionContext cc, Value v, Type t) {
    return getConverter(tr, t).box(tr, cc, v);
  }

  /**
   * A non-object result becomes null before unboxing. For a void descriptor the void mirror is
   * returned whatever came back.
   */
  private Value _unboxReturnValue(ThreadReference tr, Value v, String methodDescriptor) {
    ObjectReference or = null;
    if (v instanceof ObjectReference) {
      or = (ObjectReference)v;
    }
    Type returnType = Type.getReturnType(methodDescriptor);
    return unboxValue(tr, or, returnType);
  }

  /**
   * A null result for a primitive return type has no value to unbox and raises
   * IllegalArgumentException; void and object converters accept null.
   */
  private Value unboxValue(ThreadReference tr, ObjectReference or, Type t) {
    ValueConverter<Value> vc = getConverter(tr, t);
    if (vc instanceof PrimitiveValueConverter && or == null) {
      throw new IllegalArgumentException("Primitive value can not be null");
    }
    return vc.unbox(tr, or);
  }

  public List<RebelFieldDescriptor> getDeclaredFields(ReferenceType klass) {
    if (log.isEnabled()) {
      log.log("getDeclaredFields " + klass.name());
    }
    CollectionContext cc = new CollectionContext();
    try {
      return readFieldDescriptors(getDeclaredFields(cc, klass));
    }
    finally {
      cc.release();
    }
  }

  /**
   * Same decoding as readMethodDescriptors, using RebelFieldDescriptor.read on each Object[] row.
   */
  private static List<RebelFieldDescriptor> readFieldDescriptors(List<Value> values) {
    if (values == null) {
      return null;
    }

    List<RebelFieldDescriptor> result = new ArrayList<RebelFieldDescriptor>(values.size());
    for (Value v : values) {
      List<Value> data = ((ArrayReference)v).getValues();
      RebelFieldDescriptor fd = RebelFieldDescriptor.read(data);
      result.add(fd);
    }
    return result;
  }

  /**
   * Mirrors doGetDeclaredMethods: the helper call is repeated if the array is collected before
   * protection.
   */
  private List<Value> getDeclaredFields(CollectionContext cc, ReferenceType klass) {
    SilentDebuggerInvoker di = getSilentInvoker("getDeclaredFields", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
    Value v = null;
    while (true) {
      try {
        v = di.invoke(klass.classObject());
        if (v == null) {
          return null;
        }
        ObjectReference or = (ObjectReference)v;
        disableCollection(cc, or);
        cc.add(or);
      }
      catch (ObjectCollectedException e) {
        continue;
      }
      if (((ArrayReference)v).length() == 0) {
        return Collections.emptyList();
      }
      return ((ArrayReference)v).getValues();
    }
  }

  /**
   * Maps one-letter primitive descriptors to the infix of the helper's typed accessor names, for
   * example "I" to "Int" for getFieldIntValue and setFieldIntValue.
   */
  private static final Map<String, String> PRIMITIVE_NAMES = new HashMap<String, String>();
  static {
    PRIMITIVE_NAMES.put("Z", "Boolean");
    PRIMITIVE_NAMES.put("C", "Char");
    PRIMITIVE_NAMES.put("B", "Byte");
    PRIMITIVE_NAMES.put("S", "Short");
    PRIMITIVE_NAMES.put("I", "Int");
    PRIMITIVE_NAMES.put("J", "Long");
    PRIMITIVE_NAMES.put("D", "Double");
    PRIMITIVE_NAMES.put("F", "Float");
  }

  /**
   * Descriptors outside the table, such as "V", throw IllegalStateException.
   */
  private static String getPrimitiveFieldName(String primitive) {
    String result = PRIMITIVE_NAMES.get(primitive);
    if (result == null) {
      throw new IllegalStateException("could not find name for type " + primitive);
    }
    return result;
  }

  /**
   * A one-character signature means a primitive field. An int field with signature "I" calls
   * getFieldIntValue with descriptor "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)I"
   * and gets a primitive mirror back. Object and array fields call getFieldValue, which returns an
   * Object.
   */
  public Value getFieldValue(ObjectReference thisObject, Field field) {
    String methodName;
    String signature;
    if (field.signature().length() == 1) {
      String s = getPrimitiveFieldName(field.signature());
      methodName = "getField" + s + "Value";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)"+field.signature();
    }
    else {
      methodName = "getFieldValue";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
    }
    return getFieldValue(thisObject, field.declaringType().classObject(), field.name(), methodName, signature);
  }

  /**
   * The field name is sent as a string mirror protected until the helper call returns.
   */
  private Value getFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, String methodName, String signature) {
    CollectionContext cc = new CollectionContext();
    StringReference nameRef = createString(cc, name);
    try {
      return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, nameRef);
    }
    finally {
      cc.release();
    }
  }

  /**
   * Chooses the helper setter the same way as getFieldValue. The value is passed unboxed, so a
   * primitive field needs a matching primitive mirror and other fields an object reference.
   */
  public void setFieldValue(ObjectReference thisObject, Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    String methodName;
    String signature;
    if (field.signature().length() == 1) {
      String s = getPrimitiveFieldName(field.signature());
      methodName = "setField" + s + "Value";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;"+field.signature()+")V";
    }
    else {
      methodName = "setFieldValue";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V";
    }
    setFieldValue(thisObject, field.declaringType().classObject(), field.name(), value, methodName, signature);
  }

  /**
   * The silent invoker wraps checked exceptions in InvokerException; an InvalidTypeException cause
   * is unwrapped so callers see the declared checked type. The void helper's result is not used by
   * the caller.
   */
  private Value setFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, Value value, String methodName, String signature) throws InvalidTypeException {
    CollectionContext cc = new CollectionContext();
    StringReference nameRef = createString(cc, name);
    try {
      return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, nameRef, value);
    }
    catch (InvokerException e) {
      Throwable cause = e.getCause();
      if (cause instanceof InvalidTypeException) {
        throw (InvalidTypeException)cause;
      }
      throw e;
    }
    finally {
      cc.release();
    }
  }

  /**
   * With the array overload, all types are packed into one Class[] built on the control thread and
   * sent in one call. Otherwise one call is made per type. In both cases the change detector
   * threads are fully resumed right before each helper call.
   */
  public void checkAndReload(List<ReferenceType> types) {
    if (hasCheckAndReloadArray) {
      SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "([Ljava/lang/Class;)V");
      CollectionContext cc = new CollectionContext();
      ArrayReference classArray = createArray(diControlThread, cc, Class[].class, types.size());
      try {
        int i = 0;
        for (ReferenceType rt : types) {
          classArray.setValue(i, rt.classObject());
          i++;
        }
        resumeChangeDetector();
        di.invoke(classArray);
      }
      catch (ClassNotLoadedException e) {
        throw new IllegalStateException(e);
      }
      catch (InvalidTypeException e) {
        throw new IllegalStateException(e);
      }
      finally {
        cc.release();
      }
    }
    else {
      SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "(Ljava/lang/Class;)V");
      for (ReferenceType rt : types) {
        resumeChangeDetector();
        di.invoke(rt.classObject());
      }
    }
  }

  /**
   * Returns the helper's mapping only when it differs from the input. A missing helper method or
   * an unchanged mapping returns rt; a null mapping is returned as null.
   */
  public ReferenceType mapInnerClassType(ReferenceType rt) {
    ReferenceType currentRT = rt;
    SilentDebuggerInvoker di = getSilentInvoker("mapInnerClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    if (di != null) {
      ReferenceType mappedRT = readClassType(di.invoke(currentRT.classObject()));
      if (!currentRT.equals(mappedRT)) {
        return mappedRT;
      }
    }
    return rt;
  }

  /**
   * Fully resumes the change detector threads before a reload is triggered.
   */
  private void resumeChangeDetector() {
    // Holds the wrapper VM's thread lock while adjusting suspend counts. Each matching thread is
    // resumed until its count reaches zero, so a count of 3 takes three resume calls.
    synchronized (jrvm.threadLock()) {
      for (ThreadReference tr : vm.allThreads()) {
        if (VmUtil.isRebelChangeDetectorThread(tr)) {
          while (tr.suspendCount() > 0) {
            tr.resume();
          }
        }
      }
    }
  }

  /**
   * Resolves the array class through Class.forName in the debuggee on tr, so it is loaded there,
   * then creates the array and protects it. If the new array is collected before protection, the
   * class lookup and creation repeat.
   */
  private ArrayReference createArray(ThreadReference tr, CollectionContext cc, Class<?> arrayClass, int size) {
    if (!arrayClass.isArray()) {
      throw new IllegalArgumentException("expected array class " + arrayClass);
    }
    while (true) {
      try {
        ClassObjectReference classArrayClass = classForName(tr, arrayClass.getName());
        ArrayReference objectArray = ((ArrayType)classArrayClass.reflectedType()).newInstance(size);
        disableCollection(cc, objectArray);
        return objectArray;
      }
      catch (ObjectCollectedException e) {
        // retry
      }
    }
  }

  /**
   * Takes the first loaded class with this name, or null when none is loaded; with several loaders
   * the choice follows the VM's list order.
   */
  private ClassType classByName(String name) {
    List<ReferenceType> types = vm.classesByName(name);
    if (types != null && !types.isEmpty()) {
      return (ClassType)types.get(0);
    }
    return null;
  }

  /**
   * Runs java.lang.Class.forName(String) in the debuggee on tr, single-threaded, with the name as
   * a protected string mirror. Every exception is wrapped in RuntimeException.
   */
  private ClassObjectReference classForName(ThreadReference tr, String className) {
    CollectionContext cc = new CollectionContext();
    try {
      List<ReferenceType> classes = vm.classesByName(Class.class.getName());
      ClassType classType = (ClassType)classes.get(0);
      Method forName = classType.concreteMethodByName("forName", "(Ljava/lang/String;)Ljava/lang/Class;");
      List<StringReference> arguments = new ArrayList<StringReference>();
      StringReference classNameRef = createString(cc, className);
      arguments.add(classNameRef);

      validateMethodArguments(forName);
      arguments = prepareArguments(vm, arguments);

      Value v = classType.invokeMethod(tr, forName, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
      return (ClassObjectReference)v;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      cc.release();
    }
  }

  /**
   * Does anything only when the VM name contains the checked marker and the JDI implementation is
   * the JDK's own (classes under com.sun.tools.jdi).
   */
  private void validateMethodArguments(Method method) {
    VirtualMachine vm = method.virtualMachine();
    if (vm.name().indexOf("J9") == -1) {
      return;
    }
    if (!vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return;
    }

    // On J9 with the Sun JDI implementation, resolving the argument types may fail
    try {
      // Called only to force argument type resolution; the returned list is not used.
      method.argumentTypes();
    }
    catch (InternalException e) {
      // evict every type whose class loader can no longer be read
      for (ReferenceType rt : vm.allClasses()) {
        try {
          rt.classLoader();
        }
        catch (InternalException ie) {
          if (log.isEnabled()) {
            log.log("evicting " + rt.name() + " because of " + ie);
          }
          VmUtil.removeReferenceType(rt);
        }
      }
    }
    catch (ClassNotLoadedException e) {
      // skip
    }
  }

  /**
   * Only invocations on the control thread are serialized; other threads pass through without
   * locking. Each call must be paired with exitInvoke in a finally block.
   */
  private void enterInvoke(ThreadReference tr) {
    if (isDIControlThread(tr)) {
      diControlThreadLocker.lock();
      invokeCount++;
    }
  }

  private void exitInvoke(ThreadReference tr) {
    if (isDIControlThread(tr)) {
      diControlThreadLocker.unlock();
    }
  }

  /**
   * Reports whether any thread currently holds the control-thread lock.
   */
  public boolean isInvoking() {
    return diControlThreadLocker.isLocked();
  }

  /**
   * Invoker cache keyed by method name joined with its descriptor; accessed only inside the
   * synchronized getInvoker.
   */
  final Map<String, DebuggerInvoker> invokers = new HashMap<String, DebuggerInvoker>();
  static volatile boolean invoking = false;


  /**
   * Looks the method up on the helper class once and caches the invoker. A missing method returns
   * null and is not cached, so the lookup repeats on later calls.
   */
  private synchronized DebuggerInvoker getInvoker(String name, String desc) {
    DebuggerInvoker di = invokers.get(name+desc);
    if (di == null) {
      Method m = debuggerIntegrationType.concreteMethodByName(name, desc);
      if (m == null) {
        return null;
      }
      di = new DebuggerInvoker(m);
      invokers.put(name+desc, di);
    }
    return di;
  }

  /**
   * Returns a new silent wrapper on each call around the cached method; null when the helper lacks
   * the method.
   */
  private SilentDebuggerInvoker getSilentInvoker(String name, String desc) {
    DebuggerInvoker di = getInvoker(name, desc);
    if (di == null) {
      return null;
    }
    return new SilentDebuggerInvoker(di);
  }

  /**
   * Base invoker around one debuggee method and the class it is invoked on. T is the exception
   * type handleException produces for throwing. Overloads without a thread target the control
   * thread; those without options use single-threaded invocation.
   */
  abstract class AbstractDebuggerInvoker<T extends Exception> {
    final Method method;
    final ClassType methodClass;

    AbstractDebuggerInvoker(Method method, ClassType methodClass) {
      this.method = method;
      this.methodClass = methodClass;
    }

    abstract T handleException(Exception e);

    Value invoke(Value ...arguments) throws T {
      return invokeOnThread(diControlThread, Arrays.asList(arguments));
    }

    Value invoke(List<Value> arguments) throws T {
      return invokeOnThread(diControlThread, arguments);
    }

    Value invokeOnThread(ThreadReference tr, Value ...arguments) throws T {
      return invokeOnThread(tr, Arrays.asList(arguments));
    }

    Value invokeOnThread(ThreadReference tr, List<? extends Value> arguments) throws T {
      return invokeOnThread(tr, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
    }

    /**
     * Takes the control-thread lock, validates the method's argument types, then invokes with
     * retries. Failures are logged and passed to handleException, which either returns an
     * exception to throw or throws one itself.
     */
    Value invokeOnThread(ThreadReference tr, List<? extends Value> arguments, int options) throws T {
      if (log.isEnabled()) {
        log.log("enter invokeOnThread " + tr.name() + " " + method.declaringType().name() + "#" + method.name() + " " + tr.suspendCount());
      }

      enterInvoke(tr);
      try {
        // A control thread with suspend count 0 is running, and JDI cannot invoke on it, so the
        // call is refused up front.
        if (isDIControlThread(tr) && tr.suspendCount() == 0) {
          IllegalStateException ie = new IllegalStateException("debugger control thread suspend count=" + tr.suspendCount());
          if (log.isEnabled()) {
            log.error(ie);
          }
          throw ie;
        }

        prepareInvoke();
        try {
          return invokeInternal(tr, arguments, options);
        }
        catch (Exception e) {
          log.error(e);
          throw handleException(e);
        }
      }
      finally {
        exitInvoke(tr);

        if (log.isEnabled()) {
          log.log("exit invokeOnThread " + tr.name() + " " + method.declaringType().name() + "#" + method.name() + " "
              + tr.suspendCount() + " " + tr.isSuspended() + " " + tr.status() + " " + tr.isAtBreakpoint());
        }
      }
    }

    private void prepareInvoke() {
      validateMethodArguments(method);
    }

    /**
     * attempts counts down from 5 to 0, giving at most six calls. IncompatibleThreadStateException
     * sleeps 100 ms and retries until the sixth failure, which is rethrown. Other exceptions end
     * the loop at once.
     */
    private Value invokeInternal(ThreadReference tr, List<? extends Value> arguments, int options) throws Exception {
      int attempts = 5;
      Value result = null;
      while (attempts >= 0) {
        try {
          // The control thread is passed as debugger thread, so the watchdogs know which thread's
          // own monitors to probe.
          result = invokeDebuggerMethod(vm, getDebuggerThread(), tr, methodClass, method, arguments, options);
          break;
        }
        catch (IncompatibleThreadStateException ex) {
          if (attempts == 0) {
            throw ex;
          }
          Thread.sleep(100L);
        }
        finally {
          attempts--;
        }
      }
      return result;
    }
  }

  /**
   * Surfaces InvocationException as checked, rethrows runtime exceptions unchanged and throws
   * other checked exceptions wrapped in InvokerException.
   */
  class DebuggerInvoker extends AbstractDebuggerInvoker<InvocationException> {

    /**
     * Used for replacement methods, which live in their own class rather than the helper class.
     */
    DebuggerInvoker(Method method, ClassType methodClass) {
      super(method, methodClass);
    }

    DebuggerInvoker(Method method) {
      super(method, debuggerIntegrationType);
    }

    @Override
    InvocationException handleException(Exception e) {
      if (e instanceof InvocationException) {
        return (InvocationException)e;
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new InvokerException(e);
    }
  }


  /**
   * The void descriptor sort maps here; boxing is impossible, and unboxing ignores its input and
   * returns the void mirror.
   */
  class VoidValueConverter extends ValueConverter<VoidValue> {

    @Override
    ObjectReference box(ThreadReference tr, CollectionContext cc, VoidValue v) {
      throw new IllegalStateException("Can not box void value");
    }

    @Override
    VoidValue unbox(ThreadReference tr, ObjectReference or) {
      return vm.mirrorOfVoid();
    }
  }

  /**
   * Boxes a primitive mirror by constructing its wrapper object in the debuggee and unboxes by
   * calling the wrapper's accessor. The wrapper class is looked up by name among loaded classes,
   * and the constructor and accessor are resolved lazily once.
   */
  abstract class PrimitiveValueConverter<T extends PrimitiveValue> extends ValueConverter<T> {

    final ClassType classType;
    final String unboxMethodName;
    final String primitiveDesc;

    Method unboxMethod;
    Method boxConstructor;

    PrimitiveValueConverter(Class<?> wrapperClass, String unboxMethodName, String primitiveDesc) {
      classType = classByName(wrapperClass.getName());
      this.unboxMethodName = unboxMethodName;
      this.primitiveDesc = primitiveDesc;
    }

    private synchronized Method getBoxConstructor() {
      if (boxConstructor == null) {
        // For example Integer with descriptor "I" resolves the constructor "<init>(I)V".
        boxConstructor = classType.concreteMethodByName("<init>", "(" + primitiveDesc + ")V");
      }
      return boxConstructor;
    }

    @Override
    ObjectReference box(ThreadReference tr, CollectionContext cc, T pv) {
      try {
        while (true) {
          try {
            ObjectReference o = classType.newInstance(tr, getBoxConstructor(), Arrays.asList(pv), ObjectReference.INVOKE_SINGLE_THREADED);
            disableCollection(cc, o);
            return o;
          }
          catch (ObjectCollectedException e) {
            // retry
          }
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    private synchronized Method getUnboxMethod() {
      if (unboxMethod == null) {
        // For example Integer resolves "intValue" with descriptor "()I".
        unboxMethod = classType.concreteMethodByName(unboxMethodName, "()" + primitiveDesc);
      }
      return unboxMethod;
    }

    @Override
    T unbox(ThreadReference tr, ObjectReference or) {
      try {
        return narrow(or.invokeMethod(tr, getUnboxMethod(), Collections.<Value>emptyList(), ObjectReference.INVOKE_SINGLE_THREADED));
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Unchecked cast; the accessor's declared return type determines the primitive mirror type.
     */
    T narrow(Value v) {
      return (T)v;
    }
  }

  /**
   * Each subclass binds a wrapper class, its accessor name and descriptor letter. createConverter
   * instantiates them reflectively through their constructor taking only the outer instance.
   */
  class BooleanValueConverter extends PrimitiveValueConverter<BooleanValue> {
    BooleanValueConverter() {
      super(Boolean.class, "booleanValue", "Z");
    }
  }

  class CharValueConverter extends PrimitiveValueConverter<CharValue> {
    CharValueConverter() {
      super(Character.class, "charValue", "C");
    }
  }

  class ByteValueConverter extends PrimitiveValueConverter<ByteValue> {
    ByteValueConverter() {
      super(Byte.class, "byteValue", "B");
    }
  }

  class ShortValueConverter extends PrimitiveValueConverter<ShortValue> {
    ShortValueConverter() {
      super(Short.class, "shortValue", "S");
    }
  }

  class IntegerValueConverter extends PrimitiveValueConverter<IntegerValue> {
    IntegerValueConverter() {
      super(Integer.class, "intValue", "I");
    }
  }

  class LongValueConverter extends PrimitiveValueConverter<LongValue> {
    LongValueConverter() {
      super(Long.class, "longValue", "J");
    }
  }

  class FloatValueConverter extends PrimitiveValueConverter<FloatValue> {
    FloatValueConverter() {
      super(Float.class, "floatValue", "F");
    }
  }

  class DoubleValueConverter extends PrimitiveValueConverter<DoubleValue> {
    DoubleValueConverter() {
      super(Double.class, "doubleValue", "D");
    }
  }

  /**
   * Used for object and array types: references pass through unchanged both ways, including null.
   */
  class ObjectValueConverter extends ValueConverter<ObjectReference> {

    @Override
    ObjectReference box(ThreadReference tr, CollectionContext cc, ObjectReference v) {
      return v;
    }

    @Override
    ObjectReference unbox(ThreadReference tr, ObjectReference or) {
      return or;
    }
  }

  /**
   * Converts between debuggee values and the Object form used by the helper's reflective methods.
   */
  abstract class ValueConverter<T extends Value> {
    abstract ObjectReference box(ThreadReference tr, CollectionContext cc, T v);
    abstract T unbox(ThreadReference tr, ObjectReference or);
  }

  /**
   * Selects a converter from the ASM type sort, for example "J" gives LONG and LongValueConverter.
   * Objects, arrays and any other sort fall to ObjectValueConverter.
   */
  private ValueConverter<Value> getConverter(ThreadReference tr, Type t) {
    switch (t.getSort()) {
      case Type.VOID: return getConverter(VoidValueConverter.class);
      case Type.BOOLEAN: return getConverter(BooleanValueConverter.class);
      case Type.CHAR: return getConverter(CharValueConverter.class);
      case Type.BYTE: return getConverter(ByteValueConverter.class);
      case Type.SHORT: return getConverter(ShortValueConverter.class);
      case Type.INT: return getConverter(IntegerValueConverter.class);
      case Type.FLOAT: return getConverter(FloatValueConverter.class);
      case Type.LONG: return getConverter(LongValueConverter.class);
      case Type.DOUBLE: return getConverter(DoubleValueConverter.class);
      default: return getConverter(ObjectValueConverter.class);
    }
  }

  /**
   * One converter instance per converter class, created on first use.
   */
  private final Map<Class<? extends ValueConverter<?>>, ValueConverter<Value>> valueConvertes = new HashMap<Class<? extends ValueConverter<?>>, ValueConverter<Value>>();

  private ValueConverter<Value> getConverter(Class<? extends ValueConverter<?>> converterClass) {
    ValueConverter<Value> converter = valueConvertes.get(converterClass);
    if (converter == null) {
      converter = createConverter(converterClass);
      valueConvertes.put(converterClass, converter);
    }
    return converter;
  }

  /**
   * Inner classes' constructors take the enclosing instance as their only parameter, so it is
   * looked up by this object's class and passed this. Reflection failures are wrapped in
   * RuntimeException.
   */
  private ValueConverter<Value> createConverter(Class<? extends ValueConverter<?>> converterClass) {
    try {
      return (ValueConverter<Value>)converterClass.getDeclaredConstructor(this.getClass()).newInstance(this);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Callers never see checked exceptions: runtime exceptions are rethrown as-is and checked ones
   * wrapped in InvokerException. The wrapped invoker's own target class is ignored in favor of the
   * helper class.
   */
  class SilentDebuggerInvoker extends AbstractDebuggerInvoker<RuntimeException> {

    SilentDebuggerInvoker(DebuggerInvoker di) {
      super(di.method, debuggerIntegrationType);
    }

    @Override
    RuntimeException handleException(Exception e) {
      if (e instanceof RuntimeException) {
        return (RuntimeException)e;
      }
      return new InvokerException(e);
    }
  }

  /**
   * Unchecked carrier for checked invocation failures; setFieldValue unwraps its cause to recover
   * InvalidTypeException.
   */
  static class InvokerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    InvokerException(Exception cause) {
      super(cause);
    }
  }

  /**
   * Suspends tr so its contended monitor can be read, then resumes that monitor's owner until it
   * is no longer suspended. Returns true only when an owner was found. The finally block resumes
   * tr once, balancing the suspend. Thread-state errors and VMs without monitor information give
   * false.
   */
  private static boolean resumeContender(ThreadReference tr) {
    try {
      tr.suspend();
      ObjectReference monitor = tr.currentContendedMonitor();
      if (monitor == null) {
        return false;
      }
      ThreadReference owner = monitor.owningThread();
      if (owner == null) {
        return false;
      }
      while (owner.isSuspended()) {
        owner.resume();
        if (log.isEnabled()) {
          log.log("resuming " + owner.name() + " because it blocks debugger control thread");
        }
      }
      return true;
    }
    catch (IncompatibleThreadStateException e) {
      return false;
    }
    // not supported by every VM
    catch (UnsupportedOperationException e) {
      return false;
    }
    finally {
      tr.resume();
    }
  }

  /**
   * A thread counts when VmUtil says so, or when one of its two outermost frames belongs to a type
   * whose name starts with one of the two checked package prefixes. Threads that are not suspended
   * yield false.
   */
  private static boolean isRebelThread(ThreadReference tr) {
    if (VmUtil.isRebelThread(tr)) {
      return true;
    }
    try {
      List<StackFrame> frames = tr.frames();
      // frames() lists the top frame first, so starting at size-2 reads the last two, the bottom
      // of the stack. With 10 frames it reads indexes 8 and 9; with one frame it reads index 0.
      for (Iterator<StackFrame> i = frames.listIterator(Math.max(0, frames.size() - 2)); i.hasNext();) {
        StackFrame sf = i.next();
        String s = sf.location().declaringType().name();
        if (s.startsWith("com.talnolio.j") || s.startsWith("org.zeroturnaround.j")) {
          return true;
        }
      }
      return false;
    }
    catch (IncompatibleThreadStateException e) {
      return false;
    }
  }

  /**
   * The VM-wide suspend adds one to every thread's count, so a count of 1 means the thread was
   * running before and is skipped. Threads at breakpoints and the debugger thread are also left
   * alone.
   */
  private static void resumeRebelThreads(VirtualMachine vm, ThreadReference debuggerThread) {
    vm.suspend();
    try {
      for (ThreadReference tr : vm.allThreads()) {
        if (tr.suspendCount() == 1 || tr.isAtBreakpoint() || debuggerThread.equals(tr)) {
          continue;
        }
        if (isRebelThread(tr)) {
          if (log.isEnabled()) {
            log.log("resuming rebel thread " + tr.name());
          }
          // Lowered to 1 rather than 0 so that the vm.resume below lets the thread run; a count of
          // 3 takes two resumes here.
          while (tr.suspendCount() > 1) {
            tr.resume();
          }
        }
      }
    }
    finally {
      vm.resume();
    }
  }

  /**
   * Only for the JDK's own JDI implementation, each argument is replaced by the result of
   * SunObjectReferenceProxyFactory.wrap in a new list; other implementations get the list
   * unchanged.
   */
  private static <T extends Value> List<T> prepareArguments(VirtualMachine vm, List<T> arguments) {
    if (!vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
      return arguments;
    }

    List<T> result = new ArrayList<T>();
    for (T v : arguments) {
      result.add(SunObjectReferenceProxyFactory.wrap(v));
    }
    return result;
  }

  /**
   * Invokes method on ct from tr while three watchdogs run on the shared scheduler. A contender
   * task runs at 2 s and then every 3 s. ResumeAllBlockers runs once at 20 s. ResumeAllThreads
   * runs once at 30 s. All three are cancelled when the invocation returns or throws. Cancelling
   * does not interrupt a task that is already running.
   */
  private static Value invokeDebuggerMethod(VirtualMachine vm, final ThreadReference debuggerThread, final ThreadReference tr, ClassType ct, Method method, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    final boolean isDebuggerThread = debuggerThread.equals(tr);

    arguments = prepareArguments(vm, arguments);

    Runnable resumeContender = new Runnable() {
      public void run() {
        boolean resumed = false;
        if (isDebuggerThread) {
          // When no blocking monitor owner is found, the fallback resumes suspended threads chosen
          // by isRebelThread.
          resumed = resumeContender(tr);
          if (!resumed) {
            resumeRebelThreads(vm, debuggerThread);
          }
        }
      }
    };

    // The contender task only acts when the call runs on the debugger thread; on other threads it
    // is a no-op.
    final ScheduledFuture<?> contenderFuture = scheduler.scheduleAtFixedRate(resumeContender, 2, 3, TimeUnit.SECONDS);

    class ResumeAllBlockers implements Runnable {
      ScheduledFuture<?> ft;

      ResumeAllBlockers(ScheduledFuture<?> ft) {
        this.ft = ft;
      }

      public void run() {
        log.log("start ResumeAllBlockers");
        // Stops the periodic contender task so the two do not adjust the same suspend counts
        // concurrently.
        ft.cancel(false);

        // A VM-wide suspend gives a stable snapshot and adds one to every count, so counts above 1
        // below mean the thread was suspended before.
        vm.suspend();
        try {
          log.log("possibe deadlock while invoking method, resume all threads that hold a monitor");
          for (ThreadReference tr : vm.allThreads()) {
            try {
              log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount());
              List<ObjectReference> monitors = tr.ownedMonitors();
              if (!debuggerThread.equals(tr)) {
                // Threads holding monitors are lowered to count 1 so the vm.resume in finally lets
                // them run and release those monitors.
                if ((monitors != null && !monitors.isEmpty()) && tr.suspendCount() > 1) {
                  if (log.isEnabled()) {
                    log.log("resuming " + tr.name() + " because it has a monitor");
                  }
                  while (tr.suspendCount() > 1) {
                    tr.resume();
                  }
                }
              }

              // Stack dumps are only produced when logging is enabled.
              if (log.isEnabled()) {
                List<StackFrame> stack = tr.frames();
                for (StackFrame sf : stack) {
                  Location loc = sf.location();
                  String sourceName = "unknown";
                  try {
                    sourceName = loc.sourceName();
                  }
                  catch (AbsentInformationException e) {
                    // ignore
                  }
                  log.log("\t" + loc.declaringType().name() + "." + loc.method().name() + "(" + sourceName + ":" + loc.lineNumber() + ")");
                }
              }
            }
            catch (IncompatibleThreadStateException e) {
              log.log("got IncompatibleThreadStateException");
            }
            catch (UnsupportedOperationException e) {
              log.log("got UnsupportedOperationException");
            }
          }
        }
        catch (Exception e) {
          log.error(e);
        }
        finally {
          vm.resume();
        }
        log.log("end ResumeAllBlockers");
      }
    };

    final ScheduledFuture<?> blockerFuture = scheduler.schedule(new ResumeAllBlockers(contenderFuture), 20L, TimeUnit.SECONDS);

    // At 30 s the loop only logs every thread not at a breakpoint. The release comes after it:
    // suspending the debugger thread and then resuming the VM lowers every other thread's count by
    // one while the debugger thread's count stays as it was.
    class ResumeAllThreads implements Runnable {
      public void run() {
        log.log("start ResumeAllThreads");

        vm.suspend();
        try {
          log.log("possibe deadlock while invoking method, resuming all threads");
          for (ThreadReference tr : vm.allThreads()) {
            log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount() + " at breakpoint=" + tr.isAtBreakpoint());
            if (tr.isAtBreakpoint()) {
              continue;
            }

            if (log.isEnabled()) {
              try {
                List<StackFrame> stack = tr.frames();
                for (StackFrame sf : stack) {
                  Location loc = sf.location();
                  String sourceName = "unknown";
                  try {
                    sourceName = loc.sourceName();
                  }
                  catch (AbsentInformationException e) {
                    // ignore
                  }
                  log.log("\t" + loc.declaringType().name() + "." + loc.method().name() + "(" + sourceName + ":" + loc.lineNumber() + ")");
                }
              }
              catch (IncompatibleThreadStateException e) {
                log.log("got IncompatibleThreadStateException");
              }
            }
          }
        }
        catch (Exception e) {
          log.error(e);
        }
        finally {
          vm.resume();
        }
        debuggerThread.suspend();
        vm.resume();

        log.log("end ResumeAllThreads");
      }
    };

    // This fires last; by 30 s the earlier watchdogs have had their chance to clear the block.
    final ScheduledFuture<?> deadlockFuture = scheduler.schedule(new ResumeAllThreads(), 30L, TimeUnit.SECONDS);
    try {
      // Blocks until the debuggee method returns or throws; the watchdogs run on the scheduler
      // thread meanwhile.
      return ct.invokeMethod(tr, method, arguments, options);
    }
    finally {
      // Runs on every exit path so no watchdog fires after the call has finished.
      contenderFuture.cancel(false);
      blockerFuture.cancel(false);
      deadlockFuture.cancel(false);
    }
  }

}
