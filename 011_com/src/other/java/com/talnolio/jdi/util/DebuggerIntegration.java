/*
 * Calls into a helper class loaded in the debugged VM through JDI method invocations that run on a
 * dedicated, suspended control thread. tryAttach and doAttach invoke the helper's attach method
 * and, when it returns a Class, build an instance bound to that class and store it on the machine.
 * Later calls for field access, declared members, reload checks, reflective invocation and
 * replacement methods look up helper methods by name and descriptor and run them through
 * AbstractDebuggerInvoker. Mirrors created as arguments have garbage collection disabled and are
 * recorded in a CollectionContext, which is released in a finally block. Each invocation goes
 * through invokeDebuggerMethod, which schedules watchdog tasks on one shared scheduler thread,
 * while enterInvoke and exitInvoke hold a reentrant lock whenever the control thread is in use.
 */
package com.talnolio.jdi.util;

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
import com.talnolio.jrebel.android.studio.TypeNames;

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

public class DebuggerIntegration {
  static final Logger log = Logger.getLogger("di");

  /**
   * Sent as the first two int arguments of the helper's attach method and written to the attach
   * log line.
   */
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_VERSION = 0;

  /**
   * A single thread shared by every instance, so the watchdog tasks of concurrent
   * invokeDebuggerMethod calls run one after another on it.
   */
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  private final VirtualMachine vm;
  private final JRVirtualMachine jrvm;
  /**
   * The helper class in the debugged VM whose methods getInvoker looks up; it comes from the Class
   * object that attach returned.
   */
  private final ClassType debuggerIntegrationType;
  /**
   * The default thread for invocations; invokeOnThread rejects it while its suspend count is zero.
   */
  private final ThreadReference diControlThread;
  /**
   * Chooses between the single Class[] call and one call per class in checkAndReload.
   */
  private final boolean hasCheckAndReloadArray;

  /**
   * Held only while the control thread is running an invocation; it must be reentrant because
   * invokeMethod and invokeOnThread both enter for the same call.
   */
  private final ReentrantLock diControlThreadLocker = new ReentrantLock();
  /**
   * Incremented on every entry for the control thread, nested entries included, and never
   * decremented, so it is a running total of invocations.
   */
  private volatile int invokeCount = 0;

  /**
   * Construction already invokes into the debugged VM, through initReplacementMethods, so the
   * control thread must be suspended when this runs.
   */
  public DebuggerIntegration(JRVirtualMachine jrvm, ClassType debuggerIntegrationType, ThreadReference diControlThread) {
    this.debuggerIntegrationType = debuggerIntegrationType;
    this.diControlThread = diControlThread;
    this.jrvm = jrvm;
    this.vm = jrvm.underlying();
    this.hasCheckAndReloadArray = this.debuggerIntegrationType.concreteMethodByName("checkAndReload",
        "([Ljava/lang/Class;)V") != null;
    initReplacementMethods();
  }

  public static void tryAttach(JRVirtualMachine machine, ClassType debuggerIntegrationType, ThreadReference diControlThread) {

    if (log.isEnabled())
      log.log("debugger control thread suspended " + diControlThread.suspendCount());

    Boolean attachResult = null;
    try {
      {
        int waitTime = 100;
        int attempts = 5;
        // attempts is post-decremented, so suspension is checked at most five times, with 100 ms
        // sleeps, about 500 ms in all; the attach proceeds afterwards whether or not the thread is
        // suspended.
        while (attempts-- > 0 && !diControlThread.isSuspended()) {
          if (log.isEnabled())
            log.log("Detected non-suspended thread during attach(), wait for " + waitTime + " ms");
          try {
            Thread.sleep(waitTime);
          } catch (InterruptedException e) {
            // Returning here leaves attachResult null, so the finally block leaves the machine's
            // attaching flag set.
            return;
          }
        }
      }
      attachResult = doAttach(machine, debuggerIntegrationType, diControlThread);
      // null means another invocation was already running on the thread (JDWP error 502), so the
      // attaching flag stays set for that attempt.
      if (attachResult == null) {
        if (log.isEnabled())
          log.log("Detected JDWP 502 during attach, method already invoking");

        return;
      }
      if (log.isEnabled())
        log.log("attach result = " + attachResult);
      // The marker, object and stack-trace classes are read only after a successful attach.
      if (attachResult && machine.isGriffin()) {
        attachGriffin(machine);
      }
    } finally {
      // The flag is cleared only when an attempt actually produced true or false.
      if (attachResult != null)
        machine.setAttaching(false);
    }
  }

  /**
   * If method was successfully invoked return true/false. If method is already
   * executing from thread return null.
   */
  private static Boolean doAttach(JRVirtualMachine machine, ClassType debuggerIntegrationType, ThreadReference diControlThread) {
    // ideAsLong is used only in the log message; the argument passed to attach reads the code from
    // Configuration again.
    long ideAsLong = Configuration.getInstance().ideIdentificationAsCode();
    String ideDescription = Configuration.getInstance().ideIdentification();

    if (log.isEnabled())
      log.log("Attaching major=" + MAJOR_VERSION + ", minor=" + MINOR_VERSION + " with IDE code '0x" + Long.toHexString(ideAsLong).toUpperCase() + "' and description '"
          + ideDescription + "'.");
    VirtualMachine vm = machine.underlying();
    // Holds the description string when it is created; it is released in the outer finally even
    // when attaching fails, and VMDisconnectedException is ignored there because the VM may
    // already be gone.
    CollectionContext collectionContext = new CollectionContext();
    try {
      try {
        List<Value> attachArgs = new ArrayList<Value>();
        attachArgs.add(vm.mirrorOf(MAJOR_VERSION));
        attachArgs.add(vm.mirrorOf(MINOR_VERSION));

        // The variant taking a long IDE code is preferred; only when it is absent is the String
        // variant used, with the description as its third argument.
        Method attach = debuggerIntegrationType.concreteMethodByName("attach", "(IIJ)Ljava/lang/Object;");
        if (attach == null) {
          // The string mirror is pinned before the call, because an unreferenced mirror may be
          // collected before invokeMethod uses it.
          StringReference ideDescriptionStr = createString(machine, collectionContext, ideDescription);
          attach = debuggerIntegrationType.concreteMethodByName("attach", "(IILjava/lang/String;)Ljava/lang/Object;");
          attachArgs.add(ideDescriptionStr);
        } else {
          attachArgs.add(vm.mirrorOf(Configuration.getInstance().ideIdentificationAsCode()));
        }
        if (log.isEnabled())
          log.log("invoke attach on " + diControlThread.name() + " " + diControlThread.suspendCount());
        Value ret;
        try {
          // The invocation runs on the control thread itself and is single-threaded, so every
          // other thread stays suspended during attach.
          ret = invokeDebuggerMethod(vm, diControlThread, diControlThread, debuggerIntegrationType, attach, attachArgs, ClassType.INVOKE_SINGLE_THREADED);

        } catch (InternalException e) {
          // Error code 502 is JDWP ALREADY_INVOKING; the null result tells tryAttach that the
          // thread was busy, as distinct from a failure.
          if (e.errorCode() == 502) {
            return null;
          }
          throw e;
        }
        // Only a Class result counts as success; any other value, null included, falls through to
        // return false without firing CANT_ATTACH.
        if (ret instanceof ClassObjectReference) {
          // If an integration is already installed, it is kept and no new instance or ATTACHED
          // event is created.
          if (machine.getDebuggerIntegration() != null) {
            if (log.isEnabled())
              log.log("debugger reatached");
            return true;
          }
          ClassType classType = (ClassType) ((ClassObjectReference) ret).reflectedType();

          // The new instance's constructor invokes getReplacementMethods on the same control
          // thread before the ATTACHED event fires.
          machine.setDebuggerIntegration(new DebuggerIntegration(machine, classType, diControlThread));
          StaticNotifier.fireEvent(StaticNotifier.Event.ATTACHED, machine);
          return true;
        }
      } catch (Exception e) {
        // Any exception other than error 502 ends here, as a CANT_ATTACH event and a false result.
        StaticNotifier.fireEvent(StaticNotifier.Event.CANT_ATTACH, machine, e);
        if (log.isEnabled()) {
          log.log("Failed to attach.");
          log.error(e);
        }
      }
      return false;
    } finally {
      try {
        collectionContext.release();
      } catch (VMDisconnectedException e) {
        // OK
      }
    }
  }

  private StringReference createString(CollectionContext collectionContext, String str) {
    return createString(jrvm, collectionContext, str);
  }

  private static StringReference createString(JRVirtualMachine vm, CollectionContext collectionContext, String str) {
    VirtualMachine vmUnderlying = vm.underlying();
    // Repeats until a mirror is created and pinned without being collected in between; when the VM
    // cannot disable GC, the first mirror is returned unpinned.
    while (true)
      try {
        StringReference ref = vmUnderlying.mirrorOf(str);
        disableCollection(vm, collectionContext, ref);
        return ref;
      } catch (ObjectCollectedException e) {
        // next attempt
      }
  }

  private void disableCollection(CollectionContext collectionContext, ObjectReference ref) throws ObjectCollectedException {
    disableCollection(jrvm, collectionContext, ref);
  }

  private static void disableCollection(JRVirtualMachine vm, CollectionContext collectionContext, ObjectReference ref) throws ObjectCollectedException {
    // On VMs without GC control nothing is recorded, so release later has nothing to re-enable for
    // this reference.
    if (!vm.canDisbleGC())
      return;

    ref.disableCollection();
    collectionContext.add(ref);
  }

  /**
   * The references whose collection was disabled for one operation; since it is a set, a reference
   * added twice is re-enabled only once.
   */
  static class CollectionContext {
    Set<ObjectReference> collectionDisalbed = new HashSet<ObjectReference>();

    private CollectionContext() {
    }

    void add(ObjectReference ref) {
      collectionDisalbed.add(ref);
    }

    /**
     * Re-enables collection for each recorded reference; the set is not cleared, so the context
     * should be released once.
     */
    void release() {
      for (ObjectReference ref : collectionDisalbed)
        ref.enableCollection();
    }
  }

  public ThreadReference getDebuggerThread() {
    return diControlThread;
  }

  public int getInvokeCount() {
    return invokeCount;
  }

  /**
   * Copies the marker class, object class and stack-trace classes from the helper onto the
   * machine; it does nothing if no integration was installed.
   */
  private static void attachGriffin(JRVirtualMachine machine) {
    DebuggerIntegration di = machine.getDebuggerIntegration();
    if (di == null)
      return;

    machine.setGriffinMarker(di.getGriffinMarkertClass());
    machine.setGriffinObject(di.getGriffinObjectClass());
    machine.setGriffinStackTraceClasses(di.getGriffinStackTraceClasses());
  }

  /**
   * Passes the stub's Class object to the helper and returns the reflected type of the Class it
   * returns, or null for a null result.
   */
  public ReferenceType getCurrentClass(ReferenceType stub) {
    SilentDebuggerInvoker invoker = getSilentInvoker("getCurrentClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    return readClassType(invoker.invoke(stub.classObject()));
  }

  private ReferenceType getGriffinMarkertClass() {
    SilentDebuggerInvoker getGriffinMarkerClass = getSilentInvoker("getMarkerClass", "()Ljava/lang/Class;");
    return readClassType(getGriffinMarkerClass.invoke());
  }

  private ReferenceType getGriffinObjectClass() {
    SilentDebuggerInvoker getGriffinObjectClass = getSilentInvoker("getObjectClass", "()Ljava/lang/Class;");
    return readClassType(getGriffinObjectClass.invoke());
  }

  /**
   * Returns an empty list when the helper lacks the method or returns an empty array, null when it
   * returns null, and otherwise the reflected type of each element.
   */
  private List<ReferenceType> getGriffinStackTraceClasses() {
    SilentDebuggerInvoker getGriffinStackTraceExclude = getSilentInvoker("getStackTraceClasses", "()[Ljava/lang/Class;");
    if (getGriffinStackTraceExclude == null)
      return Collections.emptyList();
    Value value = getGriffinStackTraceExclude.invoke();
    if (value == null)
      return null;

    if (((ArrayReference) value).length() == 0)
      return Collections.emptyList();
    else {
      List<ReferenceType> stackTraceClasses = new ArrayList<ReferenceType>();
      for (Value v : ((ArrayReference) value).getValues())
        stackTraceClasses.add(readClassType(v));
      return stackTraceClasses;
    }
  }

  /**
   * Null stays null; any non-null value must be a Class object mirror, or the cast throws
   * ClassCastException.
   */
  private ReferenceType readClassType(Value ref) {
    if (ref == null)
      return null;
    return ((ClassObjectReference) ref).reflectedType();
  }

  /**
   * Maps a declaring type to a map from name plus descriptor to the static replacement method; it
   * is filled once, by the constructor.
   */
  private final Map<ReferenceType, Map<String, Method>> replacedMethods = new HashMap<ReferenceType, Map<String, Method>>();

  /**
   * Static methods are never replaced; the lookup uses the declaring type, not the runtime type of
   * a receiver.
   */
  public boolean hasReplacement(Method method) {
    if (method.isStatic())
      return false;
    return getReplacement(method.declaringType(), method.name(), method.signature()) != null;
  }

  private Method getReplacement(ReferenceType type, String method, String signature) {
    Map<String, Method> methods = this.replacedMethods.get(type);
    // The key is the plain concatenation, for example "size" plus "()I" gives "size()I".
    return methods != null ? methods.get(method + signature) : null;
  }

  /**
   * Each element from the helper is an Object[] of [generic Class, replacement Class]. Each
   * public, static, non-synthetic method of the replacement class is matched to a generic method
   * by name and by its descriptor with the first parameter removed.
   */
  private void initReplacementMethods() {
    List<Value> methods = getReplacementMethods();
    if (methods == null)
      return;
    for (Value _value : methods) {
      ArrayReference value = (ArrayReference) _value;
      List<Value> values = value.getValues();
      ReferenceType genericType = readClassType(values.get(0));
      ReferenceType replacement = readClassType(values.get(1));

      for (Method method : replacement.methods()) {
        if (!method.isStatic())
          continue;
        if (!method.isPublic())
          continue;
        if (method.isSynthetic())
          continue;
        String name = method.name();
        // The first parameter holds the receiver, so a static "foo(Ljava/util/List;I)V" is matched
        // against an instance method "foo(I)V".
        String sig = TypeUtil.removeFirstArgument(method.signature());
        // Replacement methods with no counterpart in the generic type are logged and skipped.
        if (genericType.methodsByName(name, sig).isEmpty()) {
          log.log("Method matching replacement method '" + name + sig + "'not found from '" + genericType + "'");
          continue;
        }

        Map<String, Method> methodMap = this.replacedMethods.get(genericType);
        if (methodMap == null) {
          methodMap = new HashMap<String, Method>();
          this.replacedMethods.put(genericType, methodMap);
        }

        // A later replacement with the same name and descriptor overwrites an earlier one.
        methodMap.put(name + sig, method);

        log.log("Found replacement method '" + name + sig + "' from '" + genericType + "'");
      }
    }
  }

  /**
   * Calls the static replacement with the receiver prepended to the arguments; callers should
   * confirm hasReplacement first, because the looked-up method is used without a null check.
   */
  public Value invokeReplacedMethod(ThreadReference thread, ReferenceType refType, ObjectReference object, String methodName, String signature, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    // With the single-threaded flag cleared, JDI resumes all threads during the call, so invoked
    // code can wait on locks held by other threads.
    options &= ~ClassType.INVOKE_SINGLE_THREADED;
    Method replacement = this.getReplacement(refType, methodName, signature);

    DebuggerInvoker invoker = new DebuggerInvoker(replacement, (ClassType) replacement.declaringType());

    List<Value> args = new ArrayList<Value>();
    args.add(object);
    args.addAll(values);

    // The lock is taken here and again inside invokeOnThread; the reentrant lock needs a matching
    // number of releases, which the two finally blocks provide.
    enterInvoke(thread);
    try {
      return invoker.invokeOnThread(thread, args, options);
    } finally {
      exitInvoke(thread);
    }
  }

  /**
   * Returns null when the helper lacks the method or returns null, an empty list for a zero-length
   * array, and otherwise the inner Object[] mirrors.
   */
  private List<Value> getReplacementMethods() {
    SilentDebuggerInvoker invoker = getSilentInvoker("getReplacementMethods", "()[[Ljava/lang/Object;");
    if (invoker == null)
      return null;
    Value value = invoker.invoke();
    if (value == null)
      return null;
    if (((ArrayReference) value).length() == 0)
      return Collections.emptyList();
    else
      return ((ArrayReference) value).getValues();
  }

  /**
   * The context keeps the returned array pinned while RebelMethodDescriptor reads its elements,
   * and releases it afterwards.
   */
  public List<RebelMethodDescriptor> getDeclaredMethods(ReferenceType type) {
    CollectionContext context = new CollectionContext();
    try {
      return readMethodDescriptors(doGetDeclaredMethods(context, type));
    } finally {
      context.release();
    }
  }

  private static List<RebelMethodDescriptor> readMethodDescriptors(List<Value> methods) {
    if (methods == null)
      return null;
    List<RebelMethodDescriptor> descriptors = new ArrayList<RebelMethodDescriptor>(methods.size());
    for (Value value : methods)
      descriptors.add(RebelMethodDescriptor.read(((ArrayReference) value).getValues()));
    return descriptors;
  }

  private List<Value> doGetDeclaredMethods(CollectionContext context, ReferenceType type) {
    SilentDebuggerInvoker invoker = getSilentInvoker("getDeclaredMethods", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
    // If the returned array is collected before it can be pinned, the helper is invoked again
    // until a pinned result is obtained.
    while (true) {
      Value value;
      try {
        value = invoker.invoke(type.classObject());
        if (value == null)
          return null;
        ObjectReference ref = (ObjectReference) value;
        disableCollection(context, ref);
        context.add(ref);
      } catch (ObjectCollectedException e) {
        // next attempt
        continue;
      }
      if (((ArrayReference) value).length() == 0)
        return Collections.emptyList();
      else
        return ((ArrayReference) value).getValues();
    }
  }

  public ObjectReference newInstance(ThreadReference thread, ReferenceType type, String contructorSignature, List<? extends Value> values, int options)
      throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    // The trailing return descriptor, expected to be V, is replaced by the created type's
    // signature; for example "(I)V" with type "Ljava/lang/StringBuilder;" gives
    // "(I)Ljava/lang/StringBuilder;", so the result is passed through unchanged by
    // ObjectValueConverter.
    String methodSignature = contructorSignature.substring(0, contructorSignature.length() - 1) + type.signature();

    return (ObjectReference) invokeMethod(thread, type, null, "<init>", methodSignature, values, options);
  }

  /**
   * Reflective call through the helper. The arguments are the Class, the target (null is passed
   * for constructors), method name and descriptor strings, and an Object[] of boxed values; the
   * result is unboxed to the descriptor's return type.
   */
  public Value invokeMethod(ThreadReference thread, ReferenceType type, ObjectReference object, String method, String signature, List<? extends Value> values, int options)
      throws InvocationException, ClassNotLoadedException, InvalidTypeException {
    options &= ~ClassType.INVOKE_SINGLE_THREADED;
    DebuggerInvoker invoker = getInvoker("invokeMethod",
        "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    CollectionContext context = new CollectionContext();
    List<Value> args = new ArrayList<Value>();

    args.add(type.classObject());
    args.add(object);

    // Both strings stay pinned until the finally block releases the context.
    StringReference methodReference = createString(context, method);
    StringReference signatureReference = createString(context, signature);
    args.add(methodReference);
    args.add(signatureReference);

    enterInvoke(thread);
    try {
      // Boxing happens after enterInvoke because it also invokes wrapper constructors on the same
      // thread.
      ArrayReference array = _boxArguments(thread, context, signature, values);

      args.add(array);

      Value rval = invoker.invokeOnThread(thread, args, options);
      rval = _unboxReturnValue(thread, rval, signature);

      return rval;
    } finally {
      // The lock is released before the pinned mirrors are unpinned.
      exitInvoke(thread);
      context.release();
    }
  }

  private ArrayReference _boxArguments(ThreadReference thread, CollectionContext context, String providedSignature, List<? extends Value> values)
      throws ClassNotLoadedException, InvalidTypeException {
    // The array has values.size() slots, but the loop follows the descriptor, so values must hold
    // one element per descriptor parameter; for "(IJ)V" slot 0 gets an Integer box and slot 1 a
    // Long box.
    ArrayReference array = createArray(thread, context, Object[].class, values.size());
    TypeNames[] arguments = TypeNames.argumentTypes(providedSignature);

    for (int i = 0; i < arguments.length; i++) {
      TypeNames argumentType = arguments[i];
      array.setValue(i, _boxValue(thread, context, values.get(i), argumentType));
    }
    return array;
  }

  private boolean isDIControlThread(ThreadReference thread) {
    if (thread == null)
      return false;
    // Compares identity first and then mirror equality; null is never the control thread.
    return thread == diControlThread || thread.equals(diControlThread);
  }

  private ObjectReference _boxValue(ThreadReference thread, CollectionContext context, Value value, TypeNames typeName) {
    ValueConverter<Value> converter = getConverter(thread, typeName);
    return converter.box(thread, context, value);
  }

  /**
   * A result that is not an object reference, such as a void mirror, is treated as null; with a
   * primitive return type that leads to IllegalArgumentException in unboxValue.
   */
  private Value _unboxReturnValue(ThreadReference thread, Value rval, String providedSignature) {
    ObjectReference returnValue = null;
    if (rval instanceof ObjectReference)
      returnValue = (ObjectReference) rval;
    return unboxValue(thread, returnValue, TypeNames.returnType(providedSignature));
  }

  private Value unboxValue(ThreadReference thread, ObjectReference returnValue, TypeNames returnType) {
    ValueConverter converter = getConverter(thread, returnType);
    // Only primitive converters reject null; the object converter passes null through and the void
    // converter ignores its argument.
    if (converter instanceof PrimitiveValueConverter) {
      if (returnValue == null)
        throw new IllegalArgumentException("Primitive value can not be null");
    }
    return converter.unbox(thread, returnValue);
  }

  public List<RebelFieldDescriptor> getDeclaredFields(ReferenceType type) {
    if (log.isEnabled())
      log.log("getDeclaredFields " + type.name());
    CollectionContext context = new CollectionContext();
    try {
      return readFieldDescriptors(getDeclaredFields(context, type));
    } finally {
      context.release();
    }
  }

  private static List<RebelFieldDescriptor> readFieldDescriptors(List<Value> fields) {
    if (fields == null)
      return null;
    List<RebelFieldDescriptor> descriptors = new ArrayList<RebelFieldDescriptor>(fields.size());
    for (Value value : fields)
      descriptors.add(RebelFieldDescriptor.read(((ArrayReference) value).getValues()));

    return descriptors;
  }

  /**
   * Same retry scheme as doGetDeclaredMethods: the helper is invoked again if the result array is
   * collected before it is pinned.
   */
  private List<Value> getDeclaredFields(CollectionContext context, ReferenceType type) {
    SilentDebuggerInvoker invoker = getSilentInvoker("getDeclaredFields", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
    while (true) {
      Value value;
      try {
        value = invoker.invoke(type.classObject());
        if (value == null)
          return null;
        ObjectReference ref = (ObjectReference) value;
        disableCollection(context, ref);
        context.add(ref);
      } catch (ObjectCollectedException e) {
        // next attempt
        continue;
      }
      if (((ArrayReference) value).length() == 0)
        return Collections.emptyList();
      else
        return ((ArrayReference) value).getValues();
    }
  }

  /**
   * Maps single-letter primitive descriptors to the suffix used in the helper's accessor names; V
   * has no entry.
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

  private static String getPrimitiveFieldName(String descriptor) {
    String name = PRIMITIVE_NAMES.get(descriptor);
    // A single-letter descriptor missing from the map raises IllegalStateException.
    if (name == null)
      throw new IllegalStateException("could not find name for type " + descriptor);
    return name;
  }

  public Value getFieldValue(ObjectReference ref, Field field) {
    String method;
    String signature;
    // A one-character signature marks a primitive field; for example "J" selects getFieldLongValue
    // with descriptor "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)J", while reference
    // fields use getFieldValue returning Object.
    if (field.signature().length() == 1) {

      String name = getPrimitiveFieldName(field.signature());
      method = "getField" + name + "Value";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)" + field.signature();
    } else {
      method = "getFieldValue";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
    }
    // The declaring type's Class object is passed, so the helper looks the field up in the class
    // that declares it.
    return getFieldValue(ref, field.declaringType().classObject(), field.name(), method, signature);
  }

  private Value getFieldValue(ObjectReference ref, ClassObjectReference type, String field, String method, String signature) {
    CollectionContext context = new CollectionContext();
    // The field-name mirror is pinned for the call; the silent invoker turns any failure into an
    // unchecked exception.
    StringReference fieldName = createString(context, field);
    try {
      SilentDebuggerInvoker invoker = getSilentInvoker(method, signature);
      return invoker.invoke(type, ref, fieldName);
    } finally {
      context.release();
    }
  }

  public void setFieldValue(ObjectReference ref, Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    String method;
    String signature;
    // For example "Z" selects setFieldBooleanValue with descriptor
    // "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Z)V".
    if (field.signature().length() == 1) {

      String name = getPrimitiveFieldName(field.signature());

      method = "setField" + name + "Value";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;" + field.signature() + ")V";
    } else {
      method = "setFieldValue";
      signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V";
    }
    setFieldValue(ref, field.declaringType().classObject(), field.name(), value, method, signature);
  }

  private Value setFieldValue(ObjectReference ref, ClassObjectReference type, String field, Value value, String method, String signature) throws InvalidTypeException {
    CollectionContext context = new CollectionContext();
    StringReference fieldName = createString(context, field);
    try {
      SilentDebuggerInvoker invoker = getSilentInvoker(method, signature);
      return invoker.invoke(type, ref, fieldName, value);
    } catch (InvokerException e) {
      // The silent invoker wraps checked exceptions in InvokerException; InvalidTypeException is
      // unwrapped so callers see the declared type, and every other wrapped failure is rethrown as
      // is.
      Throwable decapsulated = e.getCause();
      if (decapsulated instanceof InvalidTypeException)
        throw (InvalidTypeException) decapsulated;
      throw e;
    } finally {
      context.release();
    }
  }

  public void checkAndReload(List<ReferenceType> all) {
    // With the Class[] variant a single invocation covers every type; otherwise the helper is
    // called once per type.
    if (this.hasCheckAndReloadArray) {
      SilentDebuggerInvoker invoker = getSilentInvoker("checkAndReload", "([Ljava/lang/Class;)V");
      CollectionContext collectionContext = new CollectionContext();
      // The array is created through Class.forName on the control thread and stays pinned until
      // the finally block.
      ArrayReference arr = this.createArray(this.diControlThread, collectionContext, Class[].class, all.size());
      try {
        int i = 0;
        for (ReferenceType t : all) {
          arr.setValue(i, t.classObject());
          i++;
        }
        // Single-threaded invocations resume only the invoking thread, so change-detector threads
        // are resumed first, before each call.
        resumeChangeDetector();
        invoker.invoke(arr);
      } catch (ClassNotLoadedException e) {
        // Checked exceptions from setValue become IllegalStateException.
        throw new IllegalStateException(e);
      } catch (InvalidTypeException e) {
        throw new IllegalStateException(e);
      } finally {
        collectionContext.release();
      }
    } else {
      SilentDebuggerInvoker invoker = getSilentInvoker("checkAndReload", "(Ljava/lang/Class;)V");
      for (ReferenceType t : all) {
        resumeChangeDetector();
        invoker.invoke(t.classObject());
      }
    }
  }

  /**
   * Returns the helper's mapping of the class, or the input unchanged when the helper lacks
   * mapInnerClass; a null result from the helper gives null, because initial.equals(null) is
   * false.
   */
  public ReferenceType mapInnerClassType(ReferenceType referenceType) {
    ReferenceType initial = referenceType;
    SilentDebuggerInvoker invoker = getSilentInvoker("mapInnerClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
    if (invoker != null) {
      referenceType = readClassType(invoker.invoke(referenceType.classObject()));
      if (!initial.equals(referenceType)) {
        return referenceType;
      } else {
        return initial;
      }
    }
    return referenceType;
  }

  private void resumeChangeDetector() {
    // Under the machine's thread lock, each matching thread is resumed until its count is zero; a
    // count of 3 takes three resume calls.
    synchronized (jrvm.threadLock()) {
      for (ThreadReference thread : vm.allThreads()) {
        if (VmUtil.isRebelChangeDetectorThread(thread)) {
          while (thread.suspendCount() > 0)
            thread.resume();
        }
      }
    }
  }

  private ArrayReference createArray(ThreadReference thread, CollectionContext context, Class<?> clazz, int size) {
    // Only array classes are accepted; for example Object[].class.getName() is
    // "[Ljava.lang.Object;", which Class.forName resolves in the debugged VM to an ArrayType.
    if (!clazz.isArray())
      throw new IllegalArgumentException("expected array class " + clazz);
    // Repeats the whole lookup and allocation if the new array is collected before it is pinned.
    while (true) {
      try {
        ClassObjectReference cls = classForName(thread, clazz.getName());
        ArrayType t = (ArrayType) cls.reflectedType();
        ArrayReference ref = t.newInstance(size);
        disableCollection(context, ref);
        return ref;
      } catch (ObjectCollectedException e) {
        // try again
      }
    }
  }

  /**
   * Returns the first loaded class with that name, or null when none is loaded.
   */
  private ClassType classByName(String name) {
    List<ReferenceType> classes = vm.classesByName(name);
    if (classes != null && !classes.isEmpty())
      return (ClassType) classes.get(0);

    return null;
  }

  /**
   * Runs the debugged VM's static Class.forName(String) directly through JDI on the given thread,
   * bypassing the watchdogs and invoke lock; any failure becomes a RuntimeException.
   */
  private ClassObjectReference classForName(ThreadReference thread, String className) {
    CollectionContext context = new CollectionContext();
    try {
      ClassType cls = (ClassType) vm.classesByName(Class.class.getName()).get(0);
      Method m = cls.concreteMethodByName("forName", "(Ljava/lang/String;)Ljava/lang/Class;");

      List<Value> values = new ArrayList<Value>();
      values.add(createString(context, className));
      validateMethodArguments(m);
      return (ClassObjectReference) cls.invokeMethod(thread, m, DebuggerIntegration.prepareArguments(vm, values), ClassType.INVOKE_SINGLE_THREADED);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      context.release();
    }
  }

  /**
   * Acts only for a VM named J9 accessed through the com.sun.tools.jdi implementation. If reading
   * the argument types fails with InternalException, every loaded type whose class loader cannot
   * be read is removed through VmUtil.removeReferenceType.
   */
  private void validateMethodArguments(Method m) {
    VirtualMachine vm = m.virtualMachine();

    // only for J9 over the Sun JDI: evict types whose class loader can not be read
    if (vm.name().indexOf("J9") == -1 || !vm.getClass().getName().startsWith("com.sun.tools.jdi"))
      return;
    try {
      m.argumentTypes();
    } catch (InternalException e) {
      for (ReferenceType rt : vm.allClasses()) {
        try {
          rt.classLoader();
        } catch (InternalException ie) {
          if (log.isEnabled())
            log.log("evicting " + rt.name() + " because of " + ie);
          VmUtil.removeReferenceType(rt);
        }
      }

    } catch (ClassNotLoadedException e) {
    }
  }

  /**
   * Only invocations on the control thread take the lock; since a ReentrantLock has an owner, each
   * enterInvoke must be matched by exitInvoke on the same Java thread.
   */
  private void enterInvoke(ThreadReference thread) {
    if (isDIControlThread(thread)) {
      this.diControlThreadLocker.lock();
      this.invokeCount++;
    }
  }

  private void exitInvoke(ThreadReference thread) {
    if (this.isDIControlThread(thread)) {
      this.diControlThreadLocker.unlock();
    }

  }

  /**
   * True while any debugger-side thread holds the lock, that is, during an invocation on the
   * control thread.
   */
  public boolean isInvoking() {
    return this.diControlThreadLocker.isLocked();
  }

  /**
   * Cache keyed by name plus descriptor and guarded by getInvoker's synchronization; misses are
   * not cached, so a missing helper method is looked up again on every request.
   */
  final Map<String, DebuggerInvoker> invokers = new HashMap<String, DebuggerInvoker>();

  private synchronized DebuggerInvoker getInvoker(String name, String signature) {
    DebuggerInvoker invoker = invokers.get(name + signature);
    if (invoker == null) {
      Method method = this.debuggerIntegrationType.concreteMethodByName(name, signature);
      if (method == null) {
        return null;
      } else {
        invoker = new DebuggerInvoker(method);
        invokers.put(name + signature, invoker);
      }
    }
    return invoker;
  }

  /**
   * Returns a fresh wrapper around the cached invoker's method, or null when the helper lacks the
   * method.
   */
  private SilentDebuggerInvoker getSilentInvoker(String name, String signature) {
    DebuggerInvoker invoker = this.getInvoker(name, signature);
    if (invoker == null) {
      return null;
    } else {
      return new SilentDebuggerInvoker(invoker);
    }
  }

  /**
   * InvocationException, an exception thrown inside the debugged VM, is returned for the caller to
   * throw; runtime exceptions are rethrown, and other checked ones are wrapped in
   * InvokerException.
   */
  class DebuggerInvoker extends AbstractDebuggerInvoker<InvocationException> {
    DebuggerInvoker(Method method, ClassType type) {
      super(method, type);
    }

    DebuggerInvoker(Method method) {
      super(method, DebuggerIntegration.this.debuggerIntegrationType);
    }

    InvocationException handleException(Exception e) {
      if (e instanceof InvocationException) {
        return (InvocationException) e;
      } else if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new InvokerException(e);
      }
    }
  }

  class SilentDebuggerInvoker extends AbstractDebuggerInvoker<RuntimeException> {
    SilentDebuggerInvoker(DebuggerInvoker invoker) {
      // The invocation always targets the helper class, whatever type the wrapped invoker was
      // built with.
      super(invoker.method, DebuggerIntegration.this.debuggerIntegrationType);
    }

    /**
     * Every failure becomes unchecked; InvocationException is wrapped in InvokerException like
     * other checked exceptions.
     */
    RuntimeException handleException(Exception e) {
      if (e instanceof RuntimeException) {
        return (RuntimeException) e;
      } else {
        return new InvokerException(e);
      }
    }
  }

  static class InvokerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    InvokerException(Exception e) {
      super(e);
    }

  }

  /**
   * T is the exception type that handleException produces and the invoke methods declare.
   * Overloads without a thread use the control thread, and overloads without options use
   * INVOKE_SINGLE_THREADED.
   */
  abstract class AbstractDebuggerInvoker<T extends Exception> {
    final Method method;
    final ClassType methodClass;

    AbstractDebuggerInvoker(Method method, ClassType methodClass) {
      this.method = method;
      this.methodClass = methodClass;
    }

    Value invoke(Value... values) throws T {
      return invokeOnThread(diControlThread, Arrays.asList(values));
    }

    Value invoke(List<Value> values) throws T {
      return invokeOnThread(diControlThread, values);
    }

    Value invokeOnThread(ThreadReference thread, Value... values) throws T {
      return invokeOnThread(thread, Arrays.asList(values));
    }

    Value invokeOnThread(ThreadReference thread, List<? extends Value> values) throws T {
      return invokeOnThread(thread, values, ClassType.INVOKE_SINGLE_THREADED);
    }

    /**
     * Takes the invoke lock, rejects an unsuspended thread, validates the method, runs the call
     * with retries and translates failures; the lock is released in finally on every path.
     */
    Value invokeOnThread(ThreadReference thread, List<? extends Value> values, int options) throws T {
      if (DebuggerIntegration.log.isEnabled()) {
        DebuggerIntegration.log.log(
            "enter invokeOnThread " + thread.name() + " " + this.method.declaringType().name() + '#' + this.method.name() + " " + thread.suspendCount());
      }
      DebuggerIntegration.this.enterInvoke(thread);
      try {
        // JDI can invoke only on a thread suspended by an event, so a zero count is rejected
        // before any call is attempted.
        if (thread.suspendCount() == 0) {
          IllegalStateException ex = new IllegalStateException("debugger control thread suspend count=" + thread.suspendCount());
          if (DebuggerIntegration.log.isEnabled())
            DebuggerIntegration.log.error(ex);
          throw ex;
        }
        prepareInvoke();
        try {
          return invokeInternal(thread, values, options);
        } catch (Exception e) {
          DebuggerIntegration.log.error(e);
          // handleException either returns the exception to throw here or throws itself.
          throw handleException(e);
        }
      } finally {
        DebuggerIntegration.this.exitInvoke(thread);
        if (DebuggerIntegration.log.isEnabled()) {
          DebuggerIntegration.log.log("exit invokeOnThread " + thread.name() + " " + this.method.declaringType().name() + '#' + this.method.name() + " " + thread.suspendCount() + " " + thread.isSuspended() + " " + thread.status() + " " + thread.isAtBreakpoint());
        }
      }
    }

    private void prepareInvoke() {
      DebuggerIntegration.this.validateMethodArguments(this.method);
    }

    /**
     * Makes up to six attempts, with retries going from 5 to 0, sleeping 100 ms after each
     * IncompatibleThreadStateException; the one at 0 is rethrown, so at most about 500 ms is spent
     * sleeping, and any other exception propagates at once.
     */
    private Value invokeInternal(ThreadReference thread, List<? extends Value> values, int options)
        throws Exception {
      Value result = null;
      int retries = 5;

      while (retries >= 0) {
        try {
          // The control thread is passed separately from the invoking thread, so the watchdog
          // tasks always look at the control thread's blockers.
          result = DebuggerIntegration.invokeDebuggerMethod(
              DebuggerIntegration.this.vm,
              DebuggerIntegration.this.getDebuggerThread(),
              thread,
              this.methodClass,
              this.method,
              values,
              options);
          return result;
        } catch (IncompatibleThreadStateException e) {
          if (retries == 0)
            throw e;

          Thread.sleep(100);
          retries--;
        }
      }
      return result;
    }

    abstract T handleException(Exception e);

  }

  /**
   * Suspends the thread for a moment so its contended monitor can be read, then resumes that
   * monitor's owner until it is no longer suspended. Returns true only when an owner was found;
   * the finally block undoes the extra suspension.
   */
  static boolean resumeContender(ThreadReference notExpectedSuspended) {
    try {
      notExpectedSuspended.suspend();

      ObjectReference contended = notExpectedSuspended.currentContendedMonitor();
      if (contended == null)
        return false;
      ThreadReference blocked2 = contended.owningThread();
      if (blocked2 == null)
        return false;

      // Resumes until the count reaches zero; an owner suspended twice takes two resume calls.
      while (blocked2.isSuspended()) {
        blocked2.resume();
        if (log.isEnabled())
          log.log("resuming " + blocked2.name() + " because it blocks debugger control thread");
      }
      return true;
    } catch (IncompatibleThreadStateException e) {
      // Reading the monitor can fail on thread state or be unsupported by the VM; both cases
      // report that no blocker was resumed.
      return false;
    } catch (UnsupportedOperationException e) {
      return false;
    } finally {
      notExpectedSuspended.resume();
    }
  }

  private static boolean isRebelThread(ThreadReference thread) {
    if (VmUtil.isRebelThread(thread))
      return true;

    try {
      List<StackFrame> frames = thread.frames();
      // frames() lists the innermost frame first, so starting at size minus 2 checks the two
      // outermost frames; with 10 frames, indices 8 and 9.
      for (Iterator<StackFrame> it = frames.listIterator(Math.max(0, frames.size() - 2)); it.hasNext();) {
        StackFrame sf = it.next();
        String declClass = sf.location().declaringType().name();
        if (declClass.startsWith("com.talnolio.j") || declClass.startsWith("org.zeroturnaround.j"))
          return true;
      }
    } catch (IncompatibleThreadStateException e) {
      return false;
    }

    return false;
  }

  /**
   * vm.suspend adds one to every thread's count, so a count of 1 afterwards means the thread was
   * running. Matching threads are brought down to a count of 1, which the final vm.resume turns
   * into 0; for example a count of 3 takes two resumes, and the thread then runs.
   */
  static void resumeRebelThreads(VirtualMachine vm, ThreadReference diControlThread) {
    vm.suspend();
    try {
      for (ThreadReference thread : vm.allThreads()) {
        if (thread.suspendCount() == 1)
          continue;
        if (thread.isAtBreakpoint())
          continue;
        if (diControlThread.equals(thread))
          continue;
        if (!isRebelThread(thread))
          continue;
        if (log.isEnabled())
          log.log("resuming rebel thread " + thread.name());
        while (thread.suspendCount() > 1)
          thread.resume();
      }
    } finally {
      vm.resume();
    }
  }

  /**
   * Only the com.sun.tools.jdi implementation gets each value wrapped by
   * SunObjectReferenceProxyFactory; other implementations receive the list unchanged.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Value> List<T> prepareArguments(VirtualMachine vm, List<T> values) {
    // only the Sun JDI implementation gets wrapped arguments
    if (!vm.getClass().getName().startsWith("com.sun.tools.jdi"))
      return values;

    List<T> wrapped = new ArrayList<T>();
    for (T value : values)
      wrapped.add((T) SunObjectReferenceProxyFactory.wrap(value));
    return wrapped;
  }

  /**
   * Runs the blocking JDI invocation with three watchdogs timed from the start of the call: a
   * closure at 2 s and then every 3 s, a monitor-owner resume pass at 20 s, and a resume of every
   * thread at 30 s. All three are cancelled in finally without interrupting a task that is already
   * running.
   */
  private static Value invokeDebuggerMethod(final VirtualMachine machine, final ThreadReference diControlThread, final ThreadReference thread, final ClassType type, final Method method, List<? extends Value> values, int flags)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {

    // Tells the closure whether the call runs on the control thread itself.
    final boolean invokeFromDiControlThread = diControlThread.equals(thread);

    final List<? extends Value> prepared = prepareArguments(machine, values);

    DebuggerIntegrationClosure closure = new DebuggerIntegrationClosure(invokeFromDiControlThread, thread, machine, diControlThread);
    ScheduledFuture<?> active = scheduler.scheduleAtFixedRate(closure, 2, 3, TimeUnit.SECONDS);

    ScheduledFuture<?> blocker = scheduler.schedule(new Runnable() {
      public void run() {
        // The periodic closure is stopped before the stronger resume pass starts.
        active.cancel(false);
        machine.suspend();
        try {
          if (log.isEnabled())
            log.log("resume all blockers");
          // All the work is in the loop condition: owners keep being resumed while the control
          // thread is blocked on an owned monitor and is not at a breakpoint.
          while (resumeContender(diControlThread) && !diControlThread.isAtBreakpoint()) {
          }
        } catch (Exception e) {
          log.error(e);
        } finally {
          machine.resume();
        }
      }
    }, 20, TimeUnit.SECONDS);
    ScheduledFuture<?> all = scheduler.schedule(new Runnable() {
      public void run() {
        machine.suspend();
        if (log.isEnabled())
          log.log("resume all threads");
        try {
          // Each thread is resumed once, removing one level of suspension, while the VM-wide
          // suspend keeps the set of threads stable.
          for (ThreadReference thread : machine.allThreads())
            thread.resume();
        } finally {
          machine.resume();
        }
      }
    }, 30, TimeUnit.SECONDS);
    try {
      return type.invokeMethod(thread, method, prepared, flags);
    } finally {
      active.cancel(false);
      blocker.cancel(false);
      all.cancel(false);
    }
  }

  private ValueConverter<Value> getConverter(ThreadReference thread, TypeNames types) {
    // Sorts 0 to 8 are void and the primitives, in the order the case labels give; every other
    // sort, such as arrays and objects, is passed through by ObjectValueConverter.
    switch (types.getSort()) {
    case 0: // void
      return getConverter(VoidValueConverter.class);
    case 1: // boolean
      return getConverter(BooleanValueConverter.class);
    case 2: // char
      return getConverter(CharValueConverter.class);
    case 3: // byte
      return getConverter(ByteValueConverter.class);
    case 4: // short
      return getConverter(ShortValueConverter.class);
    case 5: // int
      return getConverter(IntegerValueConverter.class);
    case 6: // float
      return getConverter(FloatValueConverter.class);
    case 7: // long
      return getConverter(LongValueConverter.class);
    case 8: // double
      return getConverter(DoubleValueConverter.class);
    default:
      return getConverter(ObjectValueConverter.class);
    }
  }

  /**
   * box turns a JDI value into an object for the helper's Object[] argument array; unbox turns the
   * helper's Object result into a value of the declared type.
   */
  abstract class ValueConverter<T extends Value> {
    abstract ObjectReference box(ThreadReference thread, CollectionContext context, T value);

    abstract T unbox(ThreadReference thread, ObjectReference value);
  }

  /**
   * Uses the wrapper class loaded in the debugged VM: box calls its one-primitive constructor, for
   * example Integer.<init>(I)V, and unbox calls a method such as intValue()I. Both methods are
   * looked up on first use and then cached.
   */
  abstract class PrimitiveValueConverter<T extends PrimitiveValue> extends ValueConverter<T> {
    final ClassType classType;
    final String unboxMethodName;
    final String primitiveDesc;

    PrimitiveValueConverter(Class<?> cls, String unboxMethodName, String primitiveDesc) {
      classType = classByName(cls.getName());
      this.unboxMethodName = unboxMethodName;
      this.primitiveDesc = primitiveDesc;
    }

    Method boxConstructor;

    synchronized private Method getBoxConstructor() {
      if (boxConstructor == null)
        boxConstructor = classType.concreteMethodByName("<init>", "(" + primitiveDesc + ")V");
      return boxConstructor;
    }

    /**
     * Allocation is retried if the new box is collected before it is pinned; any other failure is
     * wrapped in RuntimeException.
     */
    ObjectReference box(ThreadReference thread, CollectionContext context, T value) {
      try {

        while (true) {
          try {
            ObjectReference ref = classType.newInstance(thread, getBoxConstructor(), Arrays.asList(value), ClassType.INVOKE_SINGLE_THREADED);
            disableCollection(context, ref);
            return ref;
          } catch (ObjectCollectedException e) {
            // try again
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    Method unboxMethod;

    synchronized private Method getUnboxMethod() {
      if (unboxMethod == null)
        unboxMethod = classType.concreteMethodByName(unboxMethodName, "()" + primitiveDesc);
      return unboxMethod;
    }

    /**
     * Runs the unbox method on the given thread single-threaded; unboxValue has already rejected a
     * null reference.
     */
    T unbox(ThreadReference thread, ObjectReference value) {
      try {
        return narrow(value.invokeMethod(thread, getUnboxMethod(), Collections.<Value> emptyList(), ClassType.INVOKE_SINGLE_THREADED));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The cast is unchecked; the unbox method's return descriptor determines the kind of value.
     */
    T narrow(Value narrowed) {
      return (T) narrowed;
    }

  }

  class VoidValueConverter extends ValueConverter<VoidValue> {
    /**
     * void cannot be an argument, so boxing it always fails.
     */
    ObjectReference box(ThreadReference thread, CollectionContext context, VoidValue value) {
      throw new IllegalStateException("Can not box void value");
    }

    /**
     * The reference is ignored; a void return always yields the VM's void mirror.
     */
    VoidValue unbox(ThreadReference thread, ObjectReference value) {
      return vm.mirrorOfVoid();
    }
  }

  class ObjectValueConverter extends ValueConverter<ObjectReference> {
    /**
     * References need no boxing, so both directions return the value unchanged, null included.
     */
    ObjectReference box(ThreadReference thread, CollectionContext context, ObjectReference value) {
      return value;
    }

    ObjectReference unbox(ThreadReference thread, ObjectReference value) {
      return value;
    }
  }

  /**
   * One converter per converter class, created on first request and reused.
   */
  private final Map<Class<? extends ValueConverter<?>>, ValueConverter<Value>> valueConvertes = new HashMap<Class<? extends ValueConverter<?>>, ValueConverter<Value>>();

  private ValueConverter<Value> getConverter(Class<? extends ValueConverter<?>> clazz) {
    ValueConverter<Value> converter = valueConvertes.get(clazz);
    if (converter == null) {
      converter = createConverter(clazz);
      valueConvertes.put(clazz, converter);
    }
    return converter;
  }

  private ValueConverter<Value> createConverter(Class<? extends ValueConverter<?>> clazz) {
    try {
      // Inner classes take the enclosing instance as their constructor parameter, so the
      // constructor is looked up with this object's class and passed this; any reflection failure
      // becomes a RuntimeException.
      return (ValueConverter<Value>) clazz.getDeclaredConstructor(this.getClass()).newInstance(this);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Each primitive converter supplies its wrapper class, unbox method name and descriptor letter;
   * the lookup and invocation logic comes from PrimitiveValueConverter.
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

  class FloatValueConverter extends PrimitiveValueConverter<FloatValue> {
    FloatValueConverter() {
      super(Float.class, "floatValue", "F");
    }
  }

  class LongValueConverter extends PrimitiveValueConverter<LongValue> {
    LongValueConverter() {
      super(Long.class, "longValue", "J");
    }
  }

  class DoubleValueConverter extends PrimitiveValueConverter<DoubleValue> {
    DoubleValueConverter() {
      super(Double.class, "doubleValue", "D");
    }
  }

  static volatile boolean invoking = false;

}
