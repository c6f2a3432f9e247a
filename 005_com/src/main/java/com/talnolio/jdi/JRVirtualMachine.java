/*
 * Wraps a JDI VirtualMachine so that most calls are passed to the underlying VM, and every mirror
 * handed back is a JR wrapper bound to this instance, built by the factory methods at the end of
 * the class. Class lookup and class redefinition are rewritten so that versioned copies of a class
 * are matched to their original class and loader, with per-type caches kept for proxies,
 * reloadability, current types and wrappers. Reload events and retransforms clear those caches. A
 * debugger control thread, when found, is kept running across VM-wide suspend and resume, guarded
 * by threadLock. Callers that read the debugger integration or griffin data may block while an
 * attach begun by startAttach is pending, until attachSuccess, attachCompleted or detach clears it
 * or 15 seconds pass.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteType;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharType;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatType;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InternalException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongType;
import com.sun.jdi.LongValue;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.array.ArrayHandler;
import com.talnolio.jdi.array.NoopArrayHandler;
import com.talnolio.jdi.array.ProxyArrayHandler;
import com.talnolio.jdi.event.JREventWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.BreakPointAccessor;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.DiEnvironmentUtil;
import com.talnolio.jdi.util.IntellijRequestorAccessor;
import com.talnolio.jdi.util.RebelBreakpointManager;
import com.talnolio.jdi.util.RebelClassPrepareManager;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelEventManager;
import com.talnolio.jdi.util.RebelMethodBreakpointManager;
import com.talnolio.jdi.util.RebelStepManager;
import com.talnolio.jdi.util.SuspendPolicy;
import com.talnolio.jdi.util.TypeUtil;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds the real VM in underlying and the per-instance caches that make repeated lookups return
 * the same wrapper objects.
 */
public class JRVirtualMachine extends JRMirror implements VirtualMachine {

  private final static Logger log = Logger.getLogger("vm");

  /**
   * The wrapped VM; delegated calls and every operation on unwrapped mirrors go here.
   */
  private final VirtualMachine underlying;

  private final String vmName;

  /**
   * Set by rebelPresent and read by canGetConstantPool; volatile so a flag set on one thread is
   * seen on others.
   */
  private volatile boolean rebelPreset;

  private final RebelEventManager eventManager;

  private final RebelBreakpointManager breakpointManager;

  private final RebelMethodBreakpointManager methodBreakpointManager;

  private final RebelClassPrepareManager classPrepareManager;

  private final BreakPointAccessor breakPointAccessor;

  private final RebelStepManager stepManager;

  private final EventRequestManager eventRequestManager;

  /**
   * Created lazily in eventQueue() under this object's monitor, then reused.
   */
  private EventQueue eventQueue;

  /**
   * Held by detach, resume, resumeAllExceptControlThread and suspendAllExceptControlThread so that
   * their sequences of suspend and resume calls on threads do not interleave; exposed through
   * threadLock() for other callers.
   */
  private final Object threadLock = new Object();

  /**
   * False only when the underlying VM's name is exactly "Classic VM".
   */
  private final boolean canDisableGC;

  /**
   * Selects the griffin branch in reloadability detection, proxy mapping, current-type lookup,
   * class lookup and redefinition filtering.
   */
  private volatile boolean griffin;

  private final boolean android;

  /**
   * In griffin mode, a class or interface is reloadable when this type appears among its direct
   * interfaces or superinterfaces.
   */
  private volatile ReferenceType griffinMarker;

  /**
   * Filled by setGriffinObject with a class and its superclasses below Object; read through
   * isGriffinObject.
   */
  private final Collection<ReferenceType> griffinObject = Collections.synchronizedSet(new HashSet<ReferenceType>());

  private final Set<String> griffinStackTraceClasses = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Thread recognised by VmUtil.isRebelDebuggerThread; resume and suspend adjust its suspend count
   * so it keeps running while the rest of the VM stops.
   */
  private ThreadReference debuggerThread;

  /**
   * True when the constructor already resumed the control thread, so vmStartEventReceived does not
   * resume it a second time.
   */
  private boolean resumeDebuggerThreadOnStart;

  public JRVirtualMachine(VirtualMachine underlying) {
    // The VM wrapper has no enclosing VM or wrapped mirror of its own, so the parent gets nulls.
    super(null, null);

    this.underlying = underlying;
    canDisableGC = !"Classic VM".equals(underlying.name());

    if (log.isEnabled()) {
      log.log("Underlying VM is name:" + underlying.name() + ", version:" + underlying.version() + ", description:" + underlying.description());
      log.log("VM canDisableGC flag: " + canDisableGC);
    }
    vmName = underlying().name();
    // The name is read once and reused by isAndroid and disableResumeAllThreads.
    android = "Dalvik".equals(vmName);
    // Find the debugger control thread; if the VM was started suspended,
    // resume it so that it can run.
    boolean hasRunningThread = false;
    for (ThreadReference tr : underlying.allThreads()) {
      if (VmUtil.isRebelDebuggerThread(tr)) {
        setDebuggerThread(tr);
      }
      if (!tr.isSuspended()) {
        hasRunningThread = true;
      }
    }
    log.log("Found running threads " + hasRunningThread);
    log.log("Found debugger control thread " + (debuggerThread != null));
    // Only a suspended control thread is resumed; one already running is left alone and the flag
    // stays false.
    if (debuggerThread != null && debuggerThread.isSuspended()) {
      log.log("Resuming debugger control thread");
      resumeDebuggerThreadOnStart = true;
      debuggerThread.resume();
    }
    // The accessor and managers are built after the control thread is known; each manager receives
    // this instance.
    this.breakPointAccessor = initBreakPointAccessor();
    this.eventManager = new RebelEventManager(this);
    this.breakpointManager = new RebelBreakpointManager(this);
    this.classPrepareManager = new RebelClassPrepareManager(this);
    this.methodBreakpointManager = new RebelMethodBreakpointManager(this);
    this.stepManager = new RebelStepManager(this);
    // Event requests go through a JR wrapper around the underlying manager rather than the raw
    // one.
    this.eventRequestManager = JRRequestWrapper.wrap(this, underlying().eventRequestManager());
    // Wait for attach to complete if the application is running or the control thread exists.
    if (hasRunningThread || debuggerThread != null) {
      waitForAttachToComplete();
    }
    log.log("VirtualMachine created");
  }

  // Resumes the debugger control thread on VM start, unless it was already
  // resumed while constructing this VM.
  public void vmStartEventReceived() {
    // Resumes at most once here: skipped when the constructor already did it, or when there is no
    // control thread or it is already running.
    if (debuggerThread != null && !resumeDebuggerThreadOnStart) {
      if (debuggerThread.isSuspended()) {
        log.log("Resuming debugger control thread from VmStartEvent");
        debuggerThread.resume();
      }
      return;
    }
  }

  private BreakPointAccessor initBreakPointAccessor() {
    // The configured IDE identification code is compared with a fixed constant; a match selects
    // IntellijRequestorAccessor, any other value an accessor that reports SuspendPolicy.UNKNOWN
    // for every event.
    if (Configuration.getInstance().ideIdentificationAsCode() == 288230376151711744L) {
      return new IntellijRequestorAccessor();
    } else {
      return new BreakPointAccessor() {
        public SuspendPolicy getBreakpointSuspendPolicy(Event e) {
          return SuspendPolicy.UNKNOWN;
        }
      };
    }
  }

  public void rebelPresent() {
    this.rebelPreset = true;
  }

  public boolean isRebelPresent() {
    return rebelPreset;
  }

  /**
   * startAttach marks an attach as pending; until attachSuccess, attachCompleted or detach clears
   * it, calls that wait for attach block for up to 15 seconds from this moment.
   */
  public void startAttach() {
    diHolder.startAttach();
  }

  public void attachSuccess(DebuggerIntegration di) {
    diHolder.attach(di);
  }

  public void attachCompleted() {
    diHolder.attachCompleted();
  }

  public void waitForAttachToComplete() {
    diHolder.waitForAttachToComplete();
  }

  /**
   * Resumes the control thread until its suspend count is zero, then clears the integration, which
   * also wakes any thread still waiting for attach.
   */
  public void detach() {
    ThreadReference tr = getDebuggerThread();
    if (tr != null) {
      if (log.isEnabled()) {
        log.log("detaching");
      }
      // resume the control thread completely
      try {
        synchronized(threadLock()) {
          // Each resume lowers the count by one, so a count of 3 takes three passes; exceptions,
          // such as from a thread that has ended, are swallowed.
          while (tr.suspendCount() > 0) {
            tr.resume();
          }
        }
      } catch (Exception e) {
        //ignore
      }
    }
    diHolder.detach();
  }

  public synchronized ThreadReference getDebuggerThread() {
    return debuggerThread;
  }

  public synchronized void setDebuggerThread(ThreadReference tr) {
    this.debuggerThread = tr;
  }

  public DebuggerIntegration getDebuggerIntegration() {
    return diHolder.getDebuggerIntegration();
  }

  public boolean isDebuggerIntegrationSet() {
    return diHolder.isDebuggerIntegrationSet();
  }

  /**
   * Initialised before the constructor body runs, because field initialisers run first; all of its
   * state is guarded by its own monitor.
   */
  private final DebuggerIntegationHolder diHolder = new DebuggerIntegationHolder();

  private class DebuggerIntegationHolder {
    /**
     * True between startAttach and the next attach or attachCompleted call.
     */
    private boolean attaching;
    /**
     * Wall-clock milliseconds when startAttach ran; the wait deadline is attachTime plus 15000.
     */
    private long attachTime;

    DebuggerIntegration di;

    /**
     * Returns at once when the configuration forbids calling the runtime or asks for asynchronous
     * attach; otherwise waits on this monitor until attaching is cleared or the deadline passes.
     */
    synchronized void waitForAttachToComplete() {
      if (!Configuration.getInstance().canCallRebelRuntime() || Configuration.getInstance().asyncAttach()) {
        return;
      }
      if (attaching) {
        try {
          long timeout = 15000;
          // Example: attachTime 1000 and now 5000 give waitTime 11000; the loop recomputes after
          // each wake because notifyAll or a spurious wakeup can end wait early.
          long waitTime = attachTime + timeout - System.currentTimeMillis();
          while (attaching && waitTime > 0) {
            wait(waitTime);
            waitTime = attachTime + timeout - System.currentTimeMillis();
          }
          if (attaching) {
            log.log("attaching timed out");
          }
        } catch (InterruptedException e) {
          // Restores the interrupt flag the wait cleared, so callers can still see it.
          Thread.currentThread().interrupt();
        }
      }
    }

    /**
     * May block for a pending attach before returning the integration, which can be null.
     */
    synchronized DebuggerIntegration getDebuggerIntegration() {
      waitForAttachToComplete();
      return di;
    }

    /**
     * Unlike getDebuggerIntegration, never waits.
     */
    synchronized boolean isDebuggerIntegrationSet() {
      return di != null;
    }

    /**
     * Left as a no-op when the runtime cannot be called, so attaching stays false and waits never
     * block.
     */
    synchronized void startAttach() {
      if (!Configuration.getInstance().canCallRebelRuntime()) {
        return;
      }

      attaching = true;
      attachTime = System.currentTimeMillis();
    }

    /**
     * Ends the pending state without storing an integration.
     */
    synchronized void attachCompleted() {
      attaching = false;
      notifyAll();
    }

    /**
     * Stores the integration, which may be null, clears the pending flag, adjusts the request
     * timeout and wakes every waiter, all while holding this monitor.
     */
    synchronized void attach(DebuggerIntegration di) {
      attaching = false;
      this.di = di;
      increaseEclipseRequestTimeout();
      notifyAll();
    }

    /**
     * Clearing goes through attach, so detaching also releases waiters.
     */
    void detach() {
      attach(null);
    }
  }

  /**
   * When VmUtil.isEclipseVMImpl matches, reads the private field fPacketReceiveManager from the
   * underlying VM, then its field fVM, and calls setRequestTimeout on that object; any reflective
   * failure is only logged.
   */
  private void increaseEclipseRequestTimeout() {
    if (VmUtil.isEclipseVMImpl(underlying)) {
      try {
        Field fPacketReceiveManager = underlying.getClass().getDeclaredField("fPacketReceiveManager");
        fPacketReceiveManager.setAccessible(true);
        Object packetReceiveManager = fPacketReceiveManager.get(underlying);
        Field fVM = packetReceiveManager.getClass().getDeclaredField("fVM");
        fVM.setAccessible(true);
        Object vm = fVM.get(packetReceiveManager);
        Method m = vm.getClass().getMethod("setRequestTimeout", int.class);
        // The argument is 60 * 1000 = 60000 milliseconds.
        m.invoke(vm, 60 * 1000);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }
  public boolean forceInvokeSingleThread() {
    return isAndroid();
  }

  /**
   * True only on Android whose VM name contains that runtime string; resume and suspend then loop
   * over threads instead of using the VM-wide calls.
   */
  public boolean disableResumeAllThreads() {
    return isAndroid() && vmName.contains("Android Runtime 2.1.0");
  }

  public boolean isAndroid() {
    return android;
  }

  public boolean isGriffin() {
    return this.griffin;
  }

  public void setGriffin(boolean b) {
    this.griffin = b;
  }

  /**
   * Blocks like getDebuggerIntegration until a pending attach ends or times out, then reads the
   * volatile marker.
   */
  public ReferenceType getGriffinMarker() {
    waitForAttachToComplete();
    return griffinMarker;
  }

  public void setGriffinMarker(ReferenceType griffinMarker) {
    this.griffinMarker = griffinMarker;
  }

  public boolean isGriffinObject(ReferenceType rt) {
    waitForAttachToComplete();
    return griffinObject.contains(rt);
  }

  /**
   * Matches by name only, so same-named types from different class loaders all count.
   */
  public boolean isGriffinObject(String typeName) {
    waitForAttachToComplete();
    for (ReferenceType rt : griffinObject) {
      if (typeName.equals(rt.name())) {
        return true;
      }
    }
    return false;
  }

  /**
   * rt must be a ClassType, otherwise the cast throws ClassCastException; walking stops at a null
   * superclass as well.
   */
  public void setGriffinObject(ReferenceType rt) {
    // each superclass below Object is also registered as griffin object
    for (ClassType ct = (ClassType) rt; ct != null && !Object.class.getName().equals(ct.name()); ct = ct.superclass()) {
      griffinObject.add(ct);
    }
  }

  /**
   * Only names are kept, so later checks against this set work by name.
   */
  public void setGriffinStackTraceClasses(List<ReferenceType> types) {
    for (ReferenceType rt : types) {
      griffinStackTraceClasses.add(rt.name());
    }
  }

  /**
   * Returns the live synchronized set, not a copy.
   */
  public Set<String> getGriffinStackTraceClasses() {
    return griffinStackTraceClasses;
  }

  public boolean canDisbleGC() {
    return canDisableGC;
  }

  public RebelEventManager eventManager() {
    return eventManager;
  }

  public RebelMethodBreakpointManager methodBreakpointManager() {
    return methodBreakpointManager;
  }

  public RebelBreakpointManager breakpointManager() {
    return breakpointManager;
  }

  public BreakPointAccessor breakpointAccessor() {
    return breakPointAccessor;
  }

  public RebelClassPrepareManager classPrepareManager() {
    return classPrepareManager;
  }

  public RebelStepManager stepManager() {
    return stepManager;
  }

  public Object threadLock() {
    return threadLock;
  }

  /**
   * Maps a versioned or accessor type to the original-named type found for it; entries are stored
   * only when a proxy is found, so misses are looked up again on every call.
   */
  private final Map<ReferenceType, ReferenceType> verToProxyMap = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  /**
   * Returns rt unchanged in griffin mode or when its name is neither versioned nor an accessor
   * name; otherwise resolves the proxy through findProxy.
   */
  public ReferenceType proxyType(ReferenceType rt) {
    if (isGriffin()) {
      return rt;
    }
    if (!RebelConventions.isVersionedClassName(rt.name()) &&
        !RebelConventions.isAccessorClassName(rt.name())) {
      return rt;
    }
    return findProxy(rt);
  }

  /**
   * Looks up classes named by RebelConventions.originalClassName; off Android it takes the first
   * one whose loader equals rt's, on Android simply the first in the list.
   */
  private ReferenceType findProxy(ReferenceType rt) {
    ReferenceType r;
    ReferenceType proxyType = verToProxyMap.get(rt);
    if (proxyType != null) {
      return proxyType;
    }
    List<ReferenceType> list = underlying().classesByName(RebelConventions.originalClassName(rt.name()));
    if (!list.isEmpty()) {
      if (!isAndroid()) {
        ClassLoaderReference cl = classloader(rt);
        // A null loader, meaning bootstrap-loaded or evicted by classloader(), returns rt without
        // caching.
        if (cl == null) {
          return rt;
        }
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
          r = (ReferenceType) iterator.next();
          if (cl.equals(classloader(r))) {
            proxyType = r;
            break;
          }
        }
      } else {
        proxyType = list.get(0);
      }
    }
    if (proxyType != null) {
      verToProxyMap.put(rt, proxyType);
    }
    return proxyType != null ? proxyType : rt;
  }

  /**
   * Returns null both for bootstrap-loaded types, per JDI, and after an InternalException; callers
   * treat null as a reason to skip or fall back.
   */
  private ClassLoaderReference classloader(ReferenceType rt) {
    try {
      return rt.classLoader();
    } catch (InternalException ie) {
      // the type can no longer be queried, so drop it from the caches
      if (log.isEnabled()) {
        log.log("evicting " + rt.name() + " because of " + ie);
      }
      VmUtil.removeReferenceType(rt);
      return null;
    }
  }

  /**
   * Memo of detectReloadableType per unwrapped type; both true and false results are stored.
   */
  private final Map<ReferenceType, Boolean> isReloadableMap = Collections.synchronizedMap(new HashMap<ReferenceType, Boolean>());

  public boolean isReloadableType(ReferenceType rt) {
    // Unwrapping first lets a wrapper and its raw type share one cache entry.
    rt = JRWrapper.unwrap(rt);
    boolean result = false;
    Boolean isProxy = isReloadableMap.get(rt);
    if (Boolean.TRUE.equals(isProxy)) {
      result = true;
    }
    if (isProxy == null) {
      // On the first true result, createProxyTypeData registers class-prepare monitoring; later
      // calls hit the cache and do not register again.
      result = detectReloadableType(rt);
      if (result) {
        createProxyTypeData(rt);
      }
      isReloadableMap.put(rt, result);
      if (log.isEnabled()) {
        log.log("isReloadableType " + rt.name() + " " + result);
      }
    }
    return result;
  }

  private boolean detectReloadableType(ReferenceType rt) {
    // Arrays and any name starting with "java." are never reloadable.
    if ((rt instanceof ArrayType) || rt.name().startsWith("java.")) {
      return false;
    }
    if (isGriffin()) {
      return detectReloadableTypeGriffin(rt);
    }
    return detectReloadableTypeRebel(rt);
  }

  /**
   * Versioned names are reloadable; otherwise a class's direct interfaces, or an interface's
   * superinterfaces, are checked for the griffin marker.
   */
  private boolean detectReloadableTypeGriffin(ReferenceType rt) {
    if (RebelConventions.isVersionedClassName(rt.name())) {
      return true;
    }
    List<InterfaceType> interfaces = null;
    if (rt instanceof ClassType) {
      interfaces = ((ClassType) rt).interfaces();
    } else if (rt instanceof InterfaceType) {
      // ask the debugger integration about reloadable interfaces if available
      DebuggerIntegration di = getDebuggerIntegration();
      if (di != null) {
        return di.isReloadableClass(rt);
      }
      interfaces = ((InterfaceType) rt).superinterfaces();
    }
    if (interfaces != null) {
      for (InterfaceType it : interfaces) {
        if (it.equals(getGriffinMarker())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Rebel-named classes are never reloadable; others are when any field is named
   * __JR_STATIC_FIELDS__ or matches RebelConventions.isGriffinMemberName; any exception while
   * reading fields yields false.
   */
  private boolean detectReloadableTypeRebel(ReferenceType rt) {
    if (RebelConventions.isRebelClassName(rt.name())) {
      return false;
    }
    try {
      for (com.sun.jdi.Field f : rt.fields()) {
        String name = f.name();
        if ("__JR_STATIC_FIELDS__".equals(name)) {
          return true;
        }
        if (RebelConventions.isGriffinMemberName(name)) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Needs non-griffin mode, a non-rebel name, a reloadable type and a field named __JR_HOTSWAP__;
   * errors while reading fields yield false.
   */
  public boolean isRedefineableType(ReferenceType rt) {
    if (isGriffin() || RebelConventions.isRebelClassName(rt.name()) || !isReloadableType(rt)) {
      return false;
    }
    try {
      for (com.sun.jdi.Field f : rt.fields()) {
        String name = f.name();
        if ("__JR_HOTSWAP__".equals(name)) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Griffin-only memo of the integration's current class for each type; cleared whenever a rebel
   * class is prepared.
   */
  private final Map<ReferenceType, ReferenceType> currentTypeMap = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  /**
   * Returns rt unchanged unless in griffin mode with a reloadable non-array type; without an
   * integration it also returns rt and caches nothing.
   */
  public ReferenceType getCurrentType(ReferenceType rt) {
    if (!isGriffin()) {
      return rt;
    }
    if (rt instanceof ArrayType) {
      return rt;
    }
    if (!isReloadableType(rt)) {
      return rt;
    }
    ReferenceType result = currentTypeMap.get(rt);
    if (result != null) {
      return result;
    }
    DebuggerIntegration di = getDebuggerIntegration();
    if (di != null) {
      result = di.getCurrentClass(rt);
      currentTypeMap.put(rt, result);
      return result;
    }
    return rt;
  }

  public boolean hasReloaded() {
    return true;
  }

  private void createProxyTypeData(ReferenceType rt) {
    eventManager().monitorRebelClassPerpareEvents(rt);
  }

  /**
   * Accessor-interface types are ignored; outside griffin mode an accessor class flushes the proxy
   * type's data.
   */
  public void rebelClassPrepared(ReferenceType proxyType, ReferenceType verType) {
    if (RebelConventions.isAccessorInterfaceClassName(verType.name())) {
      return;
    }
    if (!isGriffin()) {
      if (RebelConventions.isAccessorClassName(verType.name())) {
        flushType(proxyType);
      }
    }
    // The wrapper and current-type caches are dropped before the managers are told, so any lookup
    // they make through this VM builds fresh entries.
    referenceTypeWrapperCache.remove(proxyType);
    currentTypeMap.clear();
    methodBreakpointManager.rebelClassPrepared(proxyType, verType);
    breakpointManager.rebelClassPrepared(proxyType, verType);
    Configuration.getInstance().removeCacedData();
  }

  /**
   * Griffin mode only; each loaded class of that name is flushed, loses its cached wrapper and has
   * its breakpoints resubmitted, and configuration caches are dropped once when any class matched.
   */
  public void classRetransformed(String className) {
    if (!isGriffin()) {
      return;
    }
    List<ReferenceType> types = underlying().classesByName(className);
    if (!types.isEmpty()) {
      Configuration.getInstance().removeCacedData();
    }
    for (ReferenceType rt : types) {
      flushType(rt);
      referenceTypeWrapperCache.remove(rt);
      breakpointManager.resubmitBreakpoints(rt);
    }
  }

  public void classRetransformed(ReferenceType retransformMarker) {
    if (!isGriffin()) {
      return;
    }
    String name = retransformMarker.name();
    // Cuts the first five characters, the length of "$$RE$", without checking them: "$$RE$com.a.B"
    // becomes "com.a.B".
    classRetransformed(name.substring("$$RE$".length()));
  }

  private void flushType(ReferenceType rt) {
    if (log.isEnabled()) {
      log.log("flush type " + rt.name());
    }
    VmUtil.flushType(rt);
  }

  private ObjectReference wrapObjectReference(ObjectReference or) {
    // A null reference stays null instead of being wrapped.
    if (or == null) {
      return null;
    }
    JRWrapper.unwrapMirrorVm(or);
    return JRWrapper.wrap(this, or);
  }

  public JRVirtualMachine virtualMachine() {
    return this;
  }

  public VirtualMachine underlying() {
    return underlying;
  }

  public String toString() {
    return underlying().toString();
  }

  public List<ReferenceType> allClasses() {
    // Types VmUtil.filterGenReferenceTypes removes never reach the caller.
    return JRWrapper.wrapReferenceTypes(virtualMachine(), VmUtil.filterGenReferenceTypes(this, underlying().allClasses()));
  }

  /**
   * For each underlying type of that name, returns its latest versioned type from the same loader,
   * preceded by the type itself when it differs from the latest and is redefineable; in griffin
   * mode it adds the latest versioned types from loaders not seen yet.
   */
  public List<ReferenceType> classesByName(String name) {
    List<ReferenceType> result = new ArrayList<ReferenceType>();

    if (Configuration.getInstance().hideRebelClasses() && RebelConventions.isRebelClassName(name)) {
      return result;
    }

    DebuggerIntegration di = getDebuggerIntegration();
    List<ReferenceType> originalTypes = underlying().classesByName(name);
    Map<ReferenceType, ReferenceType> typeMapping = new HashMap<ReferenceType, ReferenceType>();
    // The full class list is read once and reused by latestType, hasVersionedType and the griffin
    // pass.
    List<ReferenceType> allTypes = underlying().allClasses();
    // for anonymous inner classes with versioned types, map each type
    // through the debugger integration
    if (Configuration.getInstance().getIDEType() == 1) {
      // Only names containing '$' reach the anonymous-inner checks.
      if (di != null && name.indexOf('$') != -1) {
        if (TypeUtil.isAnnonomousInner(name)) {
          if (hasVersionedType(name, allTypes)) {
            for (ReferenceType rt : originalTypes) {
              ReferenceType mapped = di.mapInnerClassType(rt);
              // Only types the integration maps to a different name are recorded, so the rest keep
              // their own type.
              if (!rt.name().equals(mapped.name())) {
                typeMapping.put(rt, mapped);
              }
            }
          }
        }
      }
    }
    Set<ClassLoaderReference> foundClassLoaders = new HashSet<ClassLoaderReference>();
    for (ReferenceType rt : originalTypes) {
      List<ReferenceType> tmp = new ArrayList<ReferenceType>();
      String fakeName = null;
      ReferenceType mapped = typeMapping.get(rt);
      if (mapped != null) {
        // The requested name becomes the wrapper's fake name, so the result still reports it while
        // backing the mapped type.
        fakeName = rt.name();
        rt = mapped;
      }
      // Can record null for bootstrap-loaded or evicted types; the griffin pass then skips
      // versions whose loader is also null.
      foundClassLoaders.add(classloader(rt));
      ReferenceType latest = latestType(rt, allTypes);
      // Example: com.a.B with latest com.a.B$$M$3 returns both, the original first, only when the
      // original is redefineable and not in griffin mode.
      if (latest != rt && !isGriffin() && isRedefineableType(rt)) {
        tmp.add(rt);
      }
      tmp.add(latest);
      result.addAll(JRWrapper.wrapReferenceTypes(virtualMachine(), tmp, fakeName));
    }

    // Collects versioned types whose original name equals the request, grouped per loader,
    // skipping loaders already covered above.
    if (isGriffin()) {
      Map<ClassLoaderReference, List<ReferenceType>> found = new HashMap<ClassLoaderReference, List<ReferenceType>>();
      for (ReferenceType rt : allTypes) {
        if (RebelConventions.isVersionedClassName(rt.name())) {
          if (name.equals(RebelConventions.originalClassName(rt.name()))) {
            if (!foundClassLoaders.contains(classloader(rt))) {
              ClassLoaderReference clr = classloader(rt);
              List<ReferenceType> foundTypes = found.get(clr);
              if (foundTypes == null) {
                foundTypes = new ArrayList<ReferenceType>();
                found.put(clr, foundTypes);
              }
              foundTypes.add(rt);
            }
          }
        }
      }
      for (List<ReferenceType> list : found.values()) {
        if (list == null) {
          continue;
        }
        // A group whose suffixes do not parse yields null and adds nothing.
        ReferenceType rt = findLatestVersionType(list);
        if (rt != null) {
          result.add(JRWrapper.wrap(virtualMachine(), rt));
        }
      }
    }
    return result;
  }

  /**
   * Parses the text after the last "_" in griffin mode or the last "$$M$" otherwise; the highest
   * number wins and non-numeric or empty suffixes are skipped. Example: X$$M$2 and X$$M$10 give
   * X$$M$10, compared as numbers; ties keep the first; with no parsable suffix the result is null.
   */
  private ReferenceType findLatestVersionType(List<ReferenceType> verTypes) {
    int maxVersion = -1;
    ReferenceType result = null;
    for (ReferenceType rt : verTypes) {
      String s = rt.name();
      String suffix = substringAfterLast(s, isGriffin() ? "_" : "$$M$");
      try {
        int version = Integer.parseInt(suffix);
        if (version > maxVersion) {
          maxVersion = version;
          result = rt;
        }
      } catch (NumberFormatException e) {
        continue;
      }
    }
    return result;
  }

  /**
   * Groups types by loader and then by original class name; each group contributes its latest
   * version, or the whole group when none parses, such as a lone unversioned class.
   */
  List<ReferenceType> latestTypes(List<ReferenceType> allTypes) {
    List<ReferenceType> result = new ArrayList<ReferenceType>();
    Map<ClassLoaderReference, Map<String, List<ReferenceType>>> found = new HashMap<ClassLoaderReference, Map<String, List<ReferenceType>>>();
    for (ReferenceType rt : allTypes) {
      ClassLoaderReference clr = classloader(rt);
      // Types with a null loader are dropped from the result entirely.
      if (clr == null) {
        continue;
      }
      Map<String, List<ReferenceType>> clFound = found.get(clr);
      if (clFound == null) {
        clFound = new HashMap<String, List<ReferenceType>>();
        found.put(clr, clFound);
      }
      final String originalClassName = RebelConventions.originalClassName(rt.name());
      List<ReferenceType> foundTypes = clFound.get(originalClassName);
      if (foundTypes == null) {
        foundTypes = new ArrayList<ReferenceType>();
        clFound.put(originalClassName, foundTypes);
      }
      foundTypes.add(rt);
    }
    for (Map<String, List<ReferenceType>> cl : found.values()) {
      for (List<ReferenceType> list : cl.values()) {
        ReferenceType rt = findLatestVersionType(list);
        if (rt != null) {
          result.add(JRWrapper.wrap(virtualMachine(), rt));
        } else {
          result.addAll(JRWrapper.wrapReferenceTypes(virtualMachine(), list));
        }
      }
    }
    return result;
  }

  /**
   * Falls back to the original when no versioned sibling exists or none has a numeric suffix.
   */
  ReferenceType latestType(ReferenceType original, List<ReferenceType> allTypes) {
    List<ReferenceType> verTypes = versionedTypes(original, allTypes);
    ReferenceType latest = findLatestVersionType(verTypes);
    if (latest != null) {
      return latest;
    }
    return original;
  }

  /**
   * Example with separator "$$M$": "A$$M$7" gives "7"; "A$$M$" and "A" both give "", which
   * findLatestVersionType then skips.
   */
  private static String substringAfterLast(String str, String separator) {
    int pos = str.lastIndexOf(separator);
    if (pos == -1 || pos == (str.length() - separator.length())) {
      return "";
    }
    return str.substring(pos + separator.length());
  }

  /**
   * Returns the versioned types of the original's class that were loaded by the
   * same class loader (by any class loader on Android).
   */
  private List<ReferenceType> versionedTypes(ReferenceType original, List<ReferenceType> allTypes) {
    String name = RebelConventions.originalClassName(original.name());
    List<ReferenceType> tmp = new ArrayList<ReferenceType>();
    for (ReferenceType rt : allTypes) {
      if (RebelConventions.isVersionedClassName(rt.name())) {
        // Matches by the prefix name + "$$M$" on top of the versioned-name check.
        if (rt.name().startsWith(name + "$$M$")) {
          ClassLoaderReference cl = classloader(original);
          // Off Android a null loader for the original skips every candidate, so latestType
          // returns the original.
          if (!isAndroid() && cl == null) {
            continue;
          }
          if (isAndroid() || cl.equals(classloader(rt))) {
            tmp.add(rt);
          }
        }
      }
    }
    return tmp;
  }

  /**
   * Prefix match: "A$1" also matches "A$10" and "A$1$x"; true when any such type is versioned or
   * an accessor.
   */
  private boolean hasVersionedType(String unversionedName, List<ReferenceType> types) {
    for (ReferenceType rt : types) {
      if (rt.name().startsWith(unversionedName)) {
        if (RebelConventions.isVersionedClassName(rt.name()) || RebelConventions.isAccessorClassName(rt.name())) {
          return true;
        }
      }
    }
    return false;
  }

  public List<ThreadReference> allThreads() {
    // Threads removed by VmUtil.filterThreads are hidden from callers.
    return JRWrapper.wrapThreadReferences(virtualMachine(), VmUtil.filterThreads(underlying().allThreads()));
  }

  public boolean canAddMethod() {
    return underlying().canAddMethod();
  }

  public boolean canBeModified() {
    return underlying().canBeModified();
  }

  public boolean canForceEarlyReturn() {
    return underlying().canForceEarlyReturn();
  }

  public boolean canGetBytecodes() {
    return underlying().canGetBytecodes();
  }

  public boolean canGetClassFileVersion() {
    return underlying().canGetClassFileVersion();
  }

  public boolean canGetConstantPool() {
    if (Configuration.getInstance().getIDEType() == 1 && isRebelPresent()) {
      // not available for this IDE with JRebel present, except in griffin mode
      if (!isGriffin()) {
        return false;
      }
    }
    return underlying().canGetConstantPool();
  }

  public boolean canGetCurrentContendedMonitor() {
    return underlying().canGetCurrentContendedMonitor();
  }

  public boolean canGetInstanceInfo() {
    return underlying().canGetInstanceInfo();
  }

  public boolean canGetMethodReturnValues() {
    return underlying().canGetMethodReturnValues();
  }

  public boolean canGetMonitorFrameInfo() {
    return underlying().canGetMonitorFrameInfo();
  }

  public boolean canGetMonitorInfo() {
    return underlying().canGetMonitorInfo();
  }

  public boolean canGetOwnedMonitorInfo() {
    return underlying().canGetOwnedMonitorInfo();
  }

  public boolean canGetSourceDebugExtension() {
    return underlying().canGetSourceDebugExtension();
  }

  public boolean canGetSyntheticAttribute() {
    return underlying().canGetSyntheticAttribute();
  }

  public boolean canPopFrames() {
    return underlying().canPopFrames();
  }

  public boolean canRedefineClasses() {
    return underlying().canRedefineClasses();
  }

  public boolean canRequestMonitorEvents() {
    return underlying().canRequestMonitorEvents();
  }

  public boolean canRequestVMDeathEvent() {
    return underlying().canRequestVMDeathEvent();
  }

  public boolean canUnrestrictedlyRedefineClasses() {
    return underlying().canUnrestrictedlyRedefineClasses();
  }

  public boolean canUseInstanceFilters() {
    return underlying().canUseInstanceFilters();
  }

  public boolean canUseSourceNameFilters() {
    return underlying().canUseSourceNameFilters();
  }

  public boolean canWatchFieldAccess() {
    return underlying().canWatchFieldAccess();
  }

  public boolean canWatchFieldModification() {
    return underlying().canWatchFieldModification();
  }

  public String description() {
    return underlying().description();
  }

  public void dispose() {
    underlying().dispose();
  }

  /**
   * Synchronized so concurrent first calls do not create two wrapped queues.
   */
  public synchronized EventQueue eventQueue() {
    // wrapped when asked for: a VM the manager returns unwrapped keeps its events (the wrapped queue may pump them)
    if (eventQueue == null) {
      eventQueue = JREventWrapper.wrap(this, underlying().eventQueue());
    }
    return eventQueue;
  }

  public EventRequestManager eventRequestManager() {
    return eventRequestManager;
  }

  public void exit(int arg0) {
    underlying().exit(arg0);
  }

  public String getDefaultStratum() {
    return underlying().getDefaultStratum();
  }

  public long[] instanceCounts(List<? extends ReferenceType> arg0) {
    // Wrapped types are unwrapped so the underlying VM receives its own mirrors; the counts come
    // back in the same order.
    return underlying().instanceCounts(JRWrapper.unwrapReferenceTypes(arg0));
  }

  /**
   * Each mirrorOf variant wraps the underlying VM's mirror so the value belongs to this VM.
   */
  public BooleanValue mirrorOf(boolean value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public ByteValue mirrorOf(byte value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public CharValue mirrorOf(char value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public ShortValue mirrorOf(short value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public IntegerValue mirrorOf(int value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public LongValue mirrorOf(long value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public FloatValue mirrorOf(float value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public DoubleValue mirrorOf(double value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public StringReference mirrorOf(String value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public VoidValue mirrorOfVoid() {
    return JRWrapper.wrap(this, underlying().mirrorOfVoid());
  }

  public String name() {
    return underlying().name();
  }

  public Process process() {
    return underlying().process();
  }

  /**
   * Builds "name signature", for example "com.a.B " when there is no generic signature, so types
   * can be matched by text rather than identity.
   */
  private static String getRTSignature(ReferenceType rt) {
    String name = rt.name();
    String signature = rt.genericSignature();
    return name + ' ' + (signature == null ? "" : signature);
  }

  /**
   * One batch entry: the key is origin name plus loader id, with the type, its parsed version and
   * the bytes to redefine it with.
   */
  private static class VersionReferenceType {
    final String name;
    final ReferenceType type;
    final int version;
    final byte[] bytes;
    public VersionReferenceType(String name, ReferenceType type,
      int version, byte[] bytes) {
      super();
      this.name = name;
      this.type = type;
      this.version = version;
      this.bytes = bytes;
    }
  }

  /**
   * Highest version already passed on for each origin-name-plus-loader key, kept across calls of
   * filterGriffinIntermediate.
   */
  private final Map<String, Integer> maxSeenVersion = new HashMap<String, Integer>();

  /**
   * Keeps, per origin class and loader, only the highest version in this batch, then drops it when
   * an earlier call already passed a higher one. Example: com.a.B$$M$_jr_5 parses to version 5
   * with origin com.a.B; unversioned names count as version 0; a non-numeric suffix throws
   * NumberFormatException.
   */
  private Map<? extends ReferenceType, byte[]> filterGriffinIntermediate(Map<? extends ReferenceType, byte[]> classes) {
    Map<ReferenceType, byte[]> result = new HashMap<ReferenceType, byte[]>();
    Map<String, VersionReferenceType> maxVersion = new HashMap<String, VersionReferenceType>();
    for (Map.Entry<? extends ReferenceType, byte[]> e : classes.entrySet()) {
      ReferenceType rt = JRWrapper.unwrap(e.getKey());

      int version = 0;
      String originName = rt.name();
      if (originName.contains("$$M$_jr_")) {
        String versionSuffix = originName.substring(originName.lastIndexOf('_') + 1);
        int slash = versionSuffix.indexOf('/');
        if (slash != -1) {
          // keep only the version number before the slash
          versionSuffix = versionSuffix.substring(0, slash);
        }
        version = Integer.parseInt(versionSuffix);
        originName = originName.substring(0, originName.indexOf("$$M$_jr_"));
      }
      originName += "::" + rt.classLoader().uniqueID();

      VersionReferenceType vtype = maxVersion.get(originName);
      // Equal versions within one batch keep the first entry met.
      if ((vtype == null || (version > vtype.version))) {
        maxVersion.put(originName, new VersionReferenceType(originName, rt, version, e.getValue()));
      }
    }

    for (VersionReferenceType vtype : maxVersion.values()) {
      // Only strictly lower versions are dropped, so the same version can pass again in a later
      // batch.
      if (maxSeenVersion.containsKey(vtype.name) && (vtype.version < maxSeenVersion.get(vtype.name))) {
        //do nothing. we've seen this before
      } else {
        maxSeenVersion.put(vtype.name, vtype.version);
        result.put(vtype.type, vtype.bytes);
      }
    }

    return result;
  }

  /**
   * True only while checkAndReload runs, and reset even when it throws.
   */
  private volatile boolean reloading = false;

  public boolean isReloading(){
    return reloading;
  }

  /**
   * Reloadable prepared types go to the integration's checkAndReload; other non-rebel types go to
   * the underlying redefineClasses, and their cached wrappers are dropped afterwards.
   */
  public void redefineClasses(Map<? extends ReferenceType, byte[]> classes) {
    threadStateChanged();
    List<ReferenceType> proxyClasses = new ArrayList<ReferenceType>();
    Map<ReferenceType, byte[]> map = new HashMap<ReferenceType, byte[]>();
    Set<String> reloadableClassNames = new HashSet<String>();
    // Reading the integration can block for a pending attach.
    boolean debuggerIntegrationIsActive = null != getDebuggerIntegration();
    boolean handleReloading = debuggerIntegrationIsActive && Configuration.getInstance().handleReloading();

    if (isGriffin() && debuggerIntegrationIsActive) {
      classes = filterGriffinIntermediate(classes);
    }

    for (Map.Entry<? extends ReferenceType, byte[]> e : classes.entrySet()) {
      ReferenceType rt = JRWrapper.unwrap(e.getKey());
      // The proxy type, not the versioned one, is what gets reloaded or redefined.
      rt = proxyType(rt);
      if (!rt.isPrepared()) {
        log.log("Encountered unprepared type in redefineClasses " + rt);
      }
      // An unprepared type never takes the reload branch; it goes to the underlying redefine
      // unless its name is a rebel one.
      if ((handleReloading) && rt.isPrepared() && isReloadableType(rt)) {
        proxyClasses.add(rt);
        reloadableClassNames.add(getRTSignature(rt));
      } else if (!RebelConventions.isRebelClassName(rt.name())) {
        map.put(rt, e.getValue());
      }
    }

    if (debuggerIntegrationIsActive) {
      // For IDE types other than 1, a class whose signature text equals a reloadable one is not
      // also redefined directly.
      if (Configuration.getInstance().getIDEType() != 1) {
        for (Iterator<ReferenceType> i = map.keySet().iterator(); i.hasNext();) {
          ReferenceType r = i.next();
          if (reloadableClassNames.contains(getRTSignature(r))) {
            i.remove();
          }
        }
      }

      if (log.isEnabled()) {
        log.log("Redefine classes reloadable [" + proxyClasses + ']');
      }
      // Types are flushed both before and after the reload, so cached data from either side of it
      // is discarded.
      VmUtil.flushTypes(proxyClasses);
      if (!proxyClasses.isEmpty()) {
        reloading = true;
        try {
          getDebuggerIntegration().checkAndReload(proxyClasses);
        }finally{
          reloading = false;
        }
        VmUtil.flushTypes(proxyClasses);
      }
    }

    if (!map.isEmpty()) {
      if (log.isEnabled()) {
        log.log("Redefine classes other [" + map.keySet()+ ']');
      }
      try {
        underlying().redefineClasses(map);
      } catch (UnsupportedOperationException ex) {
        // Without an integration the exception reaches the caller, and the wrapper cache below is
        // left as it was.
        if (!debuggerIntegrationIsActive) {
          throw ex;
        }
        // ignore when the debugger integration is active
      }
    }

    // Removing wrappers makes the next lookup build a fresh wrapper for each redefined type.
    for (Iterator<ReferenceType> i = map.keySet().iterator(); i.hasNext();) {
      referenceTypeWrapperCache.remove(i.next());
    }
  }

  /**
   * Weak set: registering does not keep a listener alive, and a listener no longer referenced
   * elsewhere drops out.
   */
  private final Collection<JRThreadStateListener> threadStateListeners = Collections.synchronizedCollection(Collections.newSetFromMap(new WeakHashMap<JRThreadStateListener, Boolean>()));

  public void registerThreadStateListener(JRThreadStateListener listener){
    threadStateListeners.add(listener);
  }

  /**
   * Iterates while holding the collection's own lock, as a synchronized collection needs; runs
   * before resume, suspend and redefineClasses.
   */
  public void threadStateChanged() {
    synchronized (threadStateListeners) {
      for (JRThreadStateListener listener : threadStateListeners) {
        listener.threadStateMayHaveChanged();
      }
    }
  }

  private boolean isDebuggerThread(ThreadReference tr) {
    // Once the control thread is known, identity is decided by equals; otherwise VmUtil checks
    // each thread.
    if (debuggerThread != null) {
      return debuggerThread.equals(tr);
    }
    return VmUtil.isRebelDebuggerThread(tr);
  }

  /**
   * Resumes each thread once, lowering its suspend count by one, skips the control thread, and
   * ignores threads collected during the loop.
   */
  public void resumeAllExceptControlThread() {
    synchronized (threadLock()) {
      List<ThreadReference> threads = underlying().allThreads();
      for (ThreadReference tr : threads) {
        if (isDebuggerThread(tr)) continue;
        try {
          tr.resume();
        } catch (ObjectCollectedException e) {
          // ignore
        }
      }
    }

  }

  private void suspendAllExceptControlThread() {
    synchronized (threadLock()) {
      List<ThreadReference> threads = underlying().allThreads();
      for (ThreadReference tr : threads) {
        if (isDebuggerThread(tr)) continue;
        try {
          tr.suspend();
        } catch (ObjectCollectedException e) {
          // ignore
        }
      }
    }
  }

  public void resume() {
    if (log.isEnabled()) {
      log.log("resume");
    }
    threadStateChanged();
    synchronized (threadLock()) {
      ThreadReference debuggerThread = getDebuggerThread();
      if (log.isEnabled() && debuggerThread != null) {
        log.log("debugger control thread suspend count before resume " + debuggerThread.suspendCount());
      }
      // On VMs where resume-all is disabled, threads are resumed one by one.
      if (disableResumeAllThreads()) {
        resumeAllExceptControlThread();
      } else {
        if (debuggerThread != null) {
          // The VM-wide resume lowers every thread's count by one, so the control thread is
          // suspended first to keep its count unchanged: 0 becomes 1 and then 0 again.
          debuggerThread.suspend();
        }
        underlying().resume();
      }
      if (log.isEnabled() && !Configuration.getInstance().disableLogAfterResume()) {
        for (ThreadReference tr : underlying().allThreads()) {
          log.log("suspend count after vm resume " + VmUtil.getThreadName(tr) + " " + tr.suspendCount());
        }
      }
    }
  }

  public void setDebugTraceMode(int traceFlags) {
    underlying().setDebugTraceMode(traceFlags);
  }

  public void setDefaultStratum(String stratum) {
    underlying().setDefaultStratum(stratum);
  }

  public void suspend() {
    threadStateChanged();

    // Mirrors resume: on VMs where resume-all is disabled, threads are suspended one by one.
    if (disableResumeAllThreads()) {
      suspendAllExceptControlThread();
    } else {
      // The VM-wide suspend raises every count by one, including the control thread's, so it is
      // resumed once right after to keep it running.
      underlying().suspend();

      ThreadReference debuggerThread = getDebuggerThread();
      if (debuggerThread != null) {
        debuggerThread.resume();
      }
    }
  }

  public List<ThreadGroupReference> topLevelThreadGroups() {
    return JRWrapper.wrapThreadGroupReferences(virtualMachine(), underlying().topLevelThreadGroups());
  }

  public String version() {
    return underlying().version();
  }

  com.sun.jdi.Field field(com.sun.jdi.Field field) {
    // Field, method, frame, location and value factories build a new wrapper on each call; only
    // threads, reference types and primitive types are cached.
    return JRWrapper.p(new JRField(this, field));
  }

  com.sun.jdi.Field field(com.sun.jdi.Field field, com.sun.jdi.Field proxyField, int modifiers) {
    return JRWrapper.p(new JRField(this, field, proxyField, modifiers));
  }

  /**
   * Keys are raw threads held weakly and values are weak references to their wrappers, so the same
   * wrapper is returned while it is still reachable.
   */
  private final Map<ThreadReference, WeakReference<ThreadReference>> threadMap = new WeakHashMap<ThreadReference, WeakReference<ThreadReference>>();

  ThreadReference threadReference(ThreadReference tr) {
    synchronized (threadMap) {
      ThreadReference result = null;
      WeakReference<ThreadReference> ref = threadMap.get(tr);
      if (ref != null) {
        result = ref.get();
      }
      if (result == null) {
        // DiEnvironmentUtil.JAVA_21 selects the JRThreadReference21 wrapper; a cleared or missing
        // entry is replaced with a new wrapper.
        result = JRWrapper.p(DiEnvironmentUtil.JAVA_21 ? new JRThreadReference21(this, tr) : new JRThreadReference(this, tr));
        threadMap.put(tr, new WeakReference<ThreadReference>(result));
      }
      return result;
    }
  }

  StackFrame stackFrame(StackFrame sf, int index) {
    return JRWrapper.p(new JRStackFrame(this, sf, index));
  }

  public StackFrame stackFrame(StackFrame reflected, int index, StackFrame proxy) {
    return JRWrapper.p(new JRStackFrame(this, reflected, index, proxy));
  }

  MonitorInfo monitorInfo(MonitorInfo mi) {
    return JRWrapper.p(new JRMonitorInfo(this, mi));
  }

  ThreadGroupReference threadGroupReference(ThreadGroupReference tgr) {
    return JRWrapper.p(new JRThreadGroupReference(this, tgr));
  }

  LocalVariable localVariable(LocalVariable l) {
    return JRWrapper.p(new JRLocalVariable(this, l));
  }

  com.sun.jdi.Method method(com.sun.jdi.Method m) {
    return JRWrapper.p(new JRMethod(this, m));
  }

  com.sun.jdi.Method method(com.sun.jdi.Method m, com.sun.jdi.Method proxyMethod, int modifiers) {
    return JRWrapper.p(new JRMethod(this, m, proxyMethod, modifiers));
  }

  Location location(Location l) {
    return JRWrapper.p(new JRLocation(this, l));
  }

  ClassLoaderReference classLoaderReference(ClassLoaderReference clr) {
    return JRWrapper.p(new JRClassLoaderReference(this, clr));
  }

  ClassObjectReference classObjectReference(ClassObjectReference cor) {
    return JRWrapper.p(new JRClassObjectReference(this, cor));
  }

  ArrayReference arrayReference(ArrayReference ar) {
    // The handler type is chosen per array from the configuration at the time of the call.
    ArrayHandler arrayHandler = Configuration.getInstance().handleArrays()
        ? new ProxyArrayHandler(this, ar)
        : new NoopArrayHandler(ar);
    return JRWrapper.p(new JRArrayReference(this, ar, arrayHandler));
  }

  StringReference stringReference(StringReference sr) {
    return JRWrapper.p(new JRStringReference(this, sr));
  }

  /**
   * One wrapper per raw reference type; entries are removed when a type is prepared again,
   * retransformed or redefined.
   */
  private Map<ReferenceType, ReferenceType> referenceTypeWrapperCache = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  private VoidType voidType;

  private ByteType byteType;

  private BooleanType booleanType;

  private CharType charType;

  private DoubleType doubleType;

  private FloatType floatType;

  private IntegerType integerType;

  private LongType longType;

  private ShortType shortType;

  /**
   * A fake name skips the cache, so a wrapper that reports another name is never handed to
   * ordinary lookups; each such call builds a new wrapper.
   */
  InterfaceType interfaceType(InterfaceType it, String fakeName) {
    if (fakeName != null) {
      return JRWrapper.p(new JRInterfaceType(this, it, fakeName));
    }
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(it);
      if (wrapper == null) {
        wrapper = JRWrapper.p(new JRInterfaceType(this, it));
        referenceTypeWrapperCache.put(it, wrapper);
      }
      return (InterfaceType)wrapper;
    }
  }

  ClassType classType(ClassType ct, String fakeName) {
    if (fakeName != null) {
      return JRWrapper.p(new JRClassType(this, ct, fakeName));
    }
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(ct);
      if (wrapper == null) {
        wrapper = JRWrapper.p(new JRClassType(this, ct));
        referenceTypeWrapperCache.put(ct, wrapper);
      }
      return (ClassType)wrapper;
    }
  }

  /**
   * Arrays have no fake-name variant and are always cached.
   */
  ArrayType arrayType(ArrayType at) {
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(at);
      if (wrapper == null) {
        wrapper = JRWrapper.p(new JRArrayType(this, at));
        referenceTypeWrapperCache.put(at, wrapper);
      }
      return (ArrayType) wrapper;
    }
  }

  ObjectReference objectReference(ObjectReference or) {
    return JRWrapper.p(new JRObjectReference(this, or));
  }

  VoidValue voidValue(VoidValue value) {
    return JRWrapper.p(new JRVoidValue(this, value));
  }

  BooleanValue booleanValue(BooleanValue value) {
    return JRWrapper.p(new JRBooleanValue(this, value));
  }

  ByteValue byteValue(ByteValue value) {
    return JRWrapper.p(new JRByteValue(this, value));
  }

  CharValue charValue(CharValue value) {
    return JRWrapper.p(new JRCharValue(this, value));
  }

  DoubleValue doubleValue(DoubleValue value) {
    return JRWrapper.p(new JRDoubleValue(this, value));
  }

  FloatValue floatValue(FloatValue value) {
    return JRWrapper.p(new JRFloatValue(this, value));
  }

  IntegerValue integerValue(IntegerValue value) {
    return JRWrapper.p(new JRIntegerValue(this, value));
  }

  LongValue longValue(LongValue value) {
    return JRWrapper.p(new JRLongValue(this, value));
  }

  ShortValue shortValue(ShortValue value) {
    return JRWrapper.p(new JRShortValue(this, value));
  }

  /**
   * One wrapper per primitive type for this VM, created lazily under this object's monitor; the
   * argument is only used on the first call.
   */
  synchronized VoidType voidType(VoidType type) {
    if (voidType == null) {
      voidType = JRWrapper.p(new JRVoidType(this, type));
    }
    return voidType;
  }

  synchronized ByteType byteType(ByteType type) {
    if (byteType == null) {
      byteType = JRWrapper.p(new JRByteType(this, type));
    }
    return byteType;
  }

  synchronized BooleanType booleanType(BooleanType type) {
    if (booleanType == null) {
      booleanType = JRWrapper.p(new JRBooleanType(this, type));
    }
    return booleanType;
  }

  synchronized CharType charType(CharType type) {
    if (charType == null) {
      charType = JRWrapper.p(new JRCharType(this, type));
    }
    return charType;
  }

  synchronized DoubleType doubleType(DoubleType type) {
    if (doubleType == null) {
      doubleType = JRWrapper.p(new JRDoubleType(this, type));
    }
    return doubleType;
  }

  synchronized FloatType floatType(FloatType type) {
    if (floatType == null) {
      floatType = JRWrapper.p(new JRFloatType(this, type));
    }
    return floatType;
  }

  synchronized IntegerType integerType(IntegerType type) {
    if (integerType == null) {
      integerType = JRWrapper.p(new JRIntegerType(this, type));
    }
    return integerType;
  }

  synchronized LongType longType(LongType type) {
    if (longType == null) {
      longType = JRWrapper.p(new JRLongType(this, type));
    }
    return longType;
  }

  synchronized ShortType shortType(ShortType type) {
    if (shortType == null) {
      shortType = JRWrapper.p(new JRShortType(this, type));
    }
    return shortType;
  }
}
