/*
 * Wraps a JDI VirtualMachine so that a debugger sees reloaded classes through wrapper mirrors.
 * Queries and factory methods delegate to the underlying VM and wrap each mirror it returns, while
 * versioned, proxy and accessor types named by RebelConventions are mapped to the type the
 * debugger should see. The griffin flag switches between two modes, which differ in how reloadable
 * types are detected, how versions are parsed and how classesByName merges its results.
 * Synchronized maps cache proxy lookups, reloadable flags, current types and type wrappers, and
 * rebelClassPrepared, classRetransformed and redefineClasses drop entries so stale wrappers are
 * rebuilt. initJRVM must run after construction, and resume and suspend leave the debugger control
 * thread's suspend count unchanged.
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
import com.sun.jdi.Field;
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
import com.sun.jdi.Method;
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
import com.talnolio.jdi.event.JREventWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.BreakPointAccessor;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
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
 * Serves as both the VM wrapper and the factory for the other mirror wrappers; virtualMachine()
 * returns this instance, so every wrapper built here refers back to it.
 */
public class JRVirtualMachine extends JRMirror implements VirtualMachine {
  private static final Logger log = Logger.getLogger("vm");

  /**
   * Target of every delegated call; it is set once in the constructor and never replaced.
   */
  private final VirtualMachine underlying;

  private final String vmName;

  /**
   * Set only by rebelPresent and never cleared here; canGetConstantPool reads it.
   */
  private volatile boolean rebelPreset;

  /**
   * This field and the manager fields below are assigned only in initJRVM, so their accessors
   * return null until that method has run. They are volatile so that other threads see the
   * instances once assigned.
   */
  private volatile RebelEventManager eventManager;

  private volatile RebelBreakpointManager breakpointManager;

  private volatile RebelMethodBreakpointManager methodBreakpointManager;

  private volatile RebelClassPrepareManager classPrepareManager;

  private volatile BreakPointAccessor breakPointAccessor;

  private volatile RebelStepManager stepManager;

  /**
   * Shared monitor, exposed through threadLock(). resume and the per-thread resume and suspend
   * helpers hold it while they walk the thread list.
   */
  private final Object threadLock = new Object();

  /**
   * Fixed at construction from the VM name and read through canDisbleGC.
   */
  private final boolean canDisableGC;

  /**
   * Stays null until setDebuggerIntegration is called. While it is null, reload handling,
   * exclusion of the control thread and current-type lookup are all skipped.
   */
  private volatile DebuggerIntegration debuggerIntegration;

  /**
   * Selects the griffin mode: version suffix parsing, reloadable detection and classesByName
   * merging all branch on it.
   */
  private volatile boolean griffin;

  private final boolean android;

  /**
   * Interface that marks a type as reloadable in griffin mode when the type directly implements or
   * extends it.
   */
  private volatile ReferenceType griffinMarker;

  /**
   * Together with attachTime, forms a roughly three-second window that fakeRunningStatus uses.
   */
  private volatile boolean attaching;

  private volatile long attachTime;

  /**
   * Holds each class passed to setGriffinObject and all of its superclasses except
   * java.lang.Object.
   */
  private final Collection<ReferenceType> griffinObject = Collections.synchronizedSet(new HashSet<ReferenceType>());

  /**
   * Class names only, not types, so types from different loaders that share a name collapse to a
   * single entry.
   */
  private final Set<String> griffinStackTraceClasses = Collections.synchronizedSet(new HashSet<String>());

  public JRVirtualMachine(VirtualMachine underlying) {
    super(null, null);
    this.underlying = underlying;
    // Only a VM whose name is exactly "Classic VM" reports that GC cannot be disabled; every other
    // name gives true.
    this.canDisableGC = !"Classic VM".equals(underlying.name());
    if (log.isEnabled()) {
      log.log("Underlying VM is name:" + underlying.name() + ", version:" + underlying.version() + ", description:"
          + underlying.description());
      log.log("VM canDisableGC flag: " + canDisableGC);
    }
    this.vmName = underlying().name();
    // Exact match on the VM name; android mode skips class loader comparisons and forces
    // single-thread invocation.
    this.android = "Dalvik".equals(vmName);
  }

  /**
   * Must be called once after construction. breakPointAccessor is set first, and each manager
   * receives this VM when it is created.
   */
  public void initJRVM() {
    breakPointAccessor = initBreakPointAccessor();
    eventManager = new RebelEventManager(this);
    breakpointManager = new RebelBreakpointManager(this);
    classPrepareManager = new RebelClassPrepareManager(this);
    methodBreakpointManager = new RebelMethodBreakpointManager(this);
    stepManager = new RebelStepManager(this);
    underlying().eventRequestManager();
  }

  private BreakPointAccessor initBreakPointAccessor() {
    // The configured IDE identification code is compared with a fixed constant, and only a match
    // selects IntellijRequestorAccessor.
    if (Configuration.getInstance().ideIdentificationAsCode() == 288230376151711744L) {
      return new IntellijRequestorAccessor();
    }
    // Fallback accessor that reports SuspendPolicy.UNKNOWN for every event.
    return new BreakPointAccessor() {
      public SuspendPolicy getBreakpointSuspendPolicy(Event ev) {
        return SuspendPolicy.UNKNOWN;
      }
    };
  }

  public void rebelPresent() {
    rebelPreset = true;
  }

  public boolean isRebelPresent() {
    return rebelPreset;
  }

  /**
   * Stamps the time on every call, including attaching=false, so the window in fakeRunningStatus
   * is measured from the most recent change.
   */
  public void setAttaching(boolean attaching) {
    this.attaching = attaching;
    this.attachTime = System.currentTimeMillis();
  }

  /**
   * Returns true only when the runtime can be called, async attach is off and attaching was set
   * less than about 3000 ms ago. For example, with attachTime 1000, a call at 4001 finds 1000+3000
   * < 4001, clears attaching and returns false.
   */
  public boolean fakeRunningStatus() {
    if (!Configuration.getInstance().canCallRebelRuntime()) {
      return false;
    }
    if (attaching) {
      // Once the window has expired the flag is cleared for good; it is set again only by another
      // setAttaching(true).
      if (attachTime + 3000 < System.currentTimeMillis()) {
        attaching = false;
      }
    }
    return !Configuration.getInstance().asyncAttach() && attaching;
  }

  public boolean forceInvokeSingleThread() {
    return isAndroid();
  }

  public boolean disableResumeAllThreads() {
    // True only on android when the VM name contains the specific runtime string; resume and
    // suspend then act on each thread separately instead of on the whole VM.
    return isAndroid() && vmName.contains("Android Runtime 2.1.0");
  }

  public boolean isAndroid() {
    return android;
  }

  public boolean isGriffin() {
    return griffin;
  }

  public void setGriffin(boolean griffin) {
    this.griffin = griffin;
  }

  public ReferenceType getGriffinMarker() {
    return griffinMarker;
  }

  public void setGriffinMarker(ReferenceType griffinMarker) {
    this.griffinMarker = griffinMarker;
  }

  public boolean isGriffinObject(ReferenceType type) {
    return griffinObject.contains(type);
  }
  
  /**
   * Linear scan that compares names, so a type with the same name from any class loader counts.
   */
  public boolean isGriffinObject(String typeName) {
    for (ReferenceType t : griffinObject) {
      if (typeName.equals(t.name())) {
        return true;
      }
    } 
    return false;
  }

  /**
   * Walks up the superclass chain and adds each class until superclass() returns null or
   * java.lang.Object is reached, which is never added. An argument that is not a ClassType throws
   * ClassCastException.
   */
  public void setGriffinObject(ReferenceType type) {
    ClassType currentType = (ClassType) type;
    while (currentType != null && !Object.class.getName().equals(currentType.name())) {
      griffinObject.add(currentType);
      currentType = currentType.superclass();
    }
  }

  public void setGriffinStackTraceClasses(List<ReferenceType> stackTraceClasses) {
    for (ReferenceType type : stackTraceClasses) {
      this.griffinStackTraceClasses.add(type.name());
    }
  }

  /**
   * Returns the live synchronized set, not a copy.
   */
  public Set<String> getGriffinStackTraceClasses() {
    return this.griffinStackTraceClasses;
  }

  public boolean canDisbleGC() {
    return this.canDisableGC;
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
   * Caches the proxy found for each versioned or accessor type; filled only when findProxy finds a
   * match.
   */
  private final Map<ReferenceType, ReferenceType> verToProxyMap = Collections
      .synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  /**
   * In griffin mode every type is returned unchanged. Otherwise only versioned or accessor class
   * names are looked up, and every other type maps to itself.
   */
  public ReferenceType proxyType(ReferenceType type) {
    if (isGriffin()) {
      return type;
    }
    if (RebelConventions.isVersionedClassName(type.name()) || RebelConventions.isAccessorClassName(type.name())) {
      return findProxy(type);
    } else {
      return type;
    }
  }

  /**
   * Looks up the loaded classes that carry the original class name. Outside android it takes the
   * first one whose loader equals the versioned type's loader; on android it takes the first one
   * found. If nothing matches, the input type is returned and nothing is cached.
   */
  private ReferenceType findProxy(ReferenceType type) {
    ReferenceType ret = verToProxyMap.get(type);
    if (ret != null) {
      return ret;
    }
    List<ReferenceType> classesByName = underlying().classesByName(RebelConventions.originalClassName(type.name()));
    if (!classesByName.isEmpty()) {
      if (!isAndroid()) {
        ClassLoaderReference classloader = classloader(type);
        // A null loader means classloader() hit an InternalException and evicted the type. The
        // type itself is returned without caching, so a later call tries again.
        if (classloader == null) {
          return type;
        }
        for (ReferenceType currentType : classesByName) {
          if (classloader.equals(classloader(currentType))) {
            ret = currentType;
            break;
          }
        }
      } else {
        ret = classesByName.get(0);
      }
    }
    if (ret != null) {
      verToProxyMap.put(type, ret);
    }

    return ret != null ? ret : type;
  }

  /**
   * Converts an InternalException into a null result after removing the type through VmUtil.
   * Callers treat null as "skip this type" or "no match".
   */
  private ClassLoaderReference classloader(ReferenceType type) {
    try {
      return type.classLoader();
    } catch (InternalException iEx) {
      if (log.isEnabled()) {
        log.log("evicting " + type.name() + " because of " + iEx);
      }
      VmUtil.removeReferenceType(type);
      return null;
    }
  }

  /**
   * Holds the result of the first detection for each unwrapped type; entries are never removed
   * here.
   */
  private final Map<ReferenceType, Boolean> isReloadableMap = Collections
      .synchronizedMap(new HashMap<ReferenceType, Boolean>());

  /**
   * The argument is unwrapped first so that a wrapper and its underlying type share one cache
   * entry.
   */
  public boolean isReloadableType(ReferenceType type) {
    type = JRWrapper.unwrap(type);
    Boolean cached = isReloadableMap.get(type);
    // A missing entry reads as false only until the detection below sets the real value.
    boolean isReloadable = Boolean.TRUE.equals(cached);
    if (cached == null) {
      isReloadable = detectReloadableType(type);
      if (isReloadable) {
        // On first detection as reloadable, the event manager starts watching class prepare events
        // for the type before the result is cached.
        createProxyTypeData(type);
      }
      isReloadableMap.put(type, isReloadable);

      if (log.isEnabled()) {
        log.log("isReloadableType " + type.name() + " " + isReloadable);
      }
    }
    return isReloadable;
  }

  private boolean detectReloadableType(ReferenceType type) {
    // Array types and names under "java." such as java.util.List are never reloadable, in either
    // mode.
    if (type instanceof ArrayType || type.name().startsWith("java.")) {
      return false;
    }
    if (isGriffin()) {
      return detectReloadableTypeGriffin(type);
    }
    return detectReloadableTypeRebel(type);
  }

  private boolean detectReloadableTypeGriffin(ReferenceType type) {
    if (RebelConventions.isVersionedClassName(type.name())) {
      return true;
    }
    // Only the type's own direct interfaces are checked; a marker reached through a superclass or
    // superinterface is not found here.
    List<InterfaceType> interfaces = null;
    if (type instanceof ClassType) {
      interfaces = ((ClassType) type).interfaces();
    } else if (type instanceof InterfaceType) {
      interfaces = ((InterfaceType) type).superinterfaces();
    }
    if (interfaces != null) {
      for (InterfaceType currentType : interfaces) {
        if (currentType.equals(getGriffinMarker())) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Rebel-named classes are excluded. Any other type is reloadable if one of its fields is named
   * __JR_STATIC_FIELDS__ or passes RebelConventions.isGriffinMemberName, and failure to read the
   * fields counts as not reloadable.
   */
  private boolean detectReloadableTypeRebel(ReferenceType type) {
    if (RebelConventions.isRebelClassName(type.name())) {
      return false;
    }
    try {
      List<Field> fields = type.fields();
      for (Field field : fields) {
        String name = field.name();
        if ("__JR_STATIC_FIELDS__".equals(name)) {
          return true;
        } else {
          if (RebelConventions.isGriffinMemberName(name)) {
            return true;
          }
        }
      }
    } catch (Exception ex) {
      // ignore if failed to get fields.
    }
    return false;
  }

  /**
   * Requires non-griffin mode, a name that is not a rebel class name, a reloadable type and a
   * field named __JR_HOTSWAP__; an exception while reading fields gives false.
   */
  public boolean isRedefineableType(ReferenceType refType) {
    if (isGriffin() || RebelConventions.isRebelClassName(refType.name()) || !isReloadableType(refType)) {
      return false;
    }
    try {
      List<Field> fields = refType.fields();
      for (Field field : fields) {
        String name = field.name();
        if ("__JR_HOTSWAP__".equals(name)) {
          return true;
        }
      }
    } catch (Exception ex) {
      // ignore if failed to get fields.
    }
    return false;
  }

  /**
   * Maps a griffin type to the current class returned by the debugger integration;
   * rebelClassPrepared clears the whole map.
   */
  private final Map<ReferenceType, ReferenceType> currentTypeMap = 
      Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  /**
   * Only reloadable, non-array types in griffin mode are translated; every other type is returned
   * as given. Without a debugger integration the input comes back and nothing is cached.
   */
  public ReferenceType getCurrentType(ReferenceType refType) {
    if (!isGriffin()) {
      return refType;
    }
    if (refType instanceof ArrayType) {
      return refType;
    }
    if (!isReloadableType(refType)) {
      return refType;
    }
    ReferenceType currentType = currentTypeMap.get(refType);
    if (currentType != null) {
      return currentType;
    }
    DebuggerIntegration di = getDebuggerIntegration();
    if (di != null) {
      currentType = di.getCurrentClass(refType);
      currentTypeMap.put(refType, currentType);
      return currentType;
    }
    return refType;
  }

  public boolean hasReloaded() {
    return true;
  }

  /**
   * Starts class prepare monitoring so that rebelClassPrepared is reached when the type's proxy is
   * prepared.
   */
  private void createProxyTypeData(ReferenceType type) {
    eventManager().monitorRebelClassPerpareEvents(type);
  }

  /**
   * Called when a proxy class is prepared. Accessor interface classes are ignored. Otherwise
   * caches tied to the original type are dropped before the method breakpoint manager and then the
   * breakpoint manager are told, so both see fresh wrappers.
   */
  public void rebelClassPrepared(ReferenceType originalType, ReferenceType proxyType) {
    if (RebelConventions.isAccessorInterfaceClassName(proxyType.name())) {
      return;
    }
    // Outside griffin mode, an accessor proxy causes the original type to be flushed through
    // VmUtil.
    if (!isGriffin() && RebelConventions.isAccessorClassName(proxyType.name())) {
      flushType(originalType);
    }
    referenceTypeWrapperCache.remove(originalType);
    currentTypeMap.clear();
    methodBreakpointManager.rebelClassPrepared(originalType, proxyType);
    breakpointManager.rebelClassPrepared(originalType, proxyType);
    Configuration.getInstance().removeCacedData();
  }

  /**
   * Griffin mode only. The configuration's cached data is cleared once when any class with the
   * name exists, then each loaded class of that name is flushed, loses its cached wrapper and has
   * its breakpoints resubmitted.
   */
  public void classRetransformed(String name) {
    if (!isGriffin()) {
      return;
    }
    List<ReferenceType> retransformed = underlying().classesByName(name);
    if (!retransformed.isEmpty()) {
      Configuration.getInstance().removeCacedData();
    }
    for (ReferenceType type : retransformed) {
      flushType(type);
      referenceTypeWrapperCache.remove(type);
      breakpointManager.resubmitBreakpoints(type);
    }
  }

  public void classRetransformed(ReferenceType refType) {
    if (!isGriffin()) {
      return;
    }
    // Drops the first five characters, the length of "$$RE$"; for example "$$RE$a.Foo" becomes
    // "a.Foo".
    classRetransformed(refType.name().substring("$$RE$".length()));
  }

  private void flushType(ReferenceType type) {
    if (log.isEnabled()) {
      log.log("flush type " + type.name());
    }
    VmUtil.flushType(type);
  }

  public synchronized DebuggerIntegration getDebuggerIntegration() {
    return debuggerIntegration;
  }

  /**
   * Stores the integration under this object's monitor. When VmUtil recognises the underlying
   * implementation, reflection reaches its fPacketReceiveManager and then fVM fields and calls
   * setRequestTimeout(60000); any failure is only logged.
   */
  public synchronized void setDebuggerIntegration(DebuggerIntegration debuggerIntegration) {
    this.debuggerIntegration = debuggerIntegration;
    if (VmUtil.isEclipseVMImpl(underlying)) {
      try {
        java.lang.reflect.Field f = underlying.getClass().getDeclaredField("fPacketReceiveManager");
        f.setAccessible(true);
        Object packetReceiveManager = f.get(underlying);
        f = packetReceiveManager.getClass().getDeclaredField("fVM");
        f.setAccessible(true);
        Object vm = f.get(packetReceiveManager);
        vm.getClass().getMethod("setRequestTimeout", int.class).invoke(vm, 60000);
      } catch (Exception ex) {
        log.error(ex);
      }
    }
  }
  
  /**
   * A null reference passes through as null; any other reference has JRWrapper.unwrapMirrorVm
   * applied to it and is then wrapped for this VM.
   */
  private ObjectReference wrapObjectReference(ObjectReference ref) {
    if (ref == null) { // unlike other types, these could be nullable
      return null;
    }
    JRWrapper.unwrapMirrorVm(ref);
    return JRWrapper.wrap(this, ref);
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

  /**
   * Classes are filtered by VmUtil.filterGenReferenceTypes before wrapping, so the debugger never
   * sees the types that filter removes.
   */
  public List<ReferenceType> allClasses() {
    return JRWrapper.wrapReferenceTypes(virtualMachine(), VmUtil.filterGenReferenceTypes(this, underlying().allClasses()));
  }

  /**
   * Builds the debugger's view of one class name. Each loaded class of that name becomes its
   * latest versioned type, preceded by the original itself when the original is redefineable
   * outside griffin mode; griffin mode then adds the newest versioned type from each class loader
   * the first pass did not cover.
   */
  public List<ReferenceType> classesByName(String s) {
    List<ReferenceType> result = new ArrayList<ReferenceType>();

    // With hideRebelClasses on, a rebel class name returns an empty list before the VM is queried.
    if (Configuration.getInstance().hideRebelClasses() && RebelConventions.isRebelClassName(s)) {
      return result;
    }

    DebuggerIntegration di = getDebuggerIntegration();
    List<ReferenceType> classesByName = underlying().classesByName(s);

    // Maps original types to their IDE compatible types
    Map<ReferenceType, ReferenceType> originalClassByName = new HashMap<ReferenceType, ReferenceType>();

    // Anonymous inner classes are remapped to their IDE compatible types
    List<ReferenceType> allClasses = underlying().allClasses();
    // The remapping applies only under IDE type 1 with a debugger integration, to an anonymous
    // inner class name that has a versioned or accessor type starting with it. Only mappings that
    // change the name are recorded.
    if (Configuration.getInstance().getIDEType() == 1 && di != null
        && s.indexOf('$') != -1 && TypeUtil.isAnnonomousInner(s) && hasVersionedType(s, allClasses)) {
      for (ReferenceType orig : classesByName) {
        ReferenceType compatible = di.mapInnerClassType(orig);
        if (!orig.name().equals(compatible.name())) {
          originalClassByName.put(orig, compatible);
        }
      }
    }
    // Collects the loader of each original type, which may be null when classloader() failed, so
    // the griffin pass skips versioned types from those loaders.
    Set<ClassLoaderReference> loadersToIgnore = new HashSet<ClassLoaderReference>();
    for (ReferenceType originalType : classesByName) {
      List<ReferenceType> finalList = new ArrayList<ReferenceType>();
      String originalClassName = null;
      // When a remapped type exists it replaces the original, and the original name is passed to
      // the wrapper so the wrapper can present it.
      ReferenceType modifiedType = originalClassByName.get(originalType);
      if (modifiedType != null) {
        originalClassName = originalType.name();
        originalType = modifiedType;
      } 
      loadersToIgnore.add(classloader(originalType));
      ReferenceType latestType = latestType(originalType, allClasses);
      // The older original is kept alongside the latest version only when a newer version exists,
      // the mode is not griffin and the original carries __JR_HOTSWAP__.
      if (latestType != originalType && !isGriffin() && isRedefineableType(originalType)) {
        finalList.add(originalType);
      }
      finalList.add(latestType);
      result.addAll(JRWrapper.wrapReferenceTypes(virtualMachine(), finalList, originalClassName));
    }
    // Versioned types are grouped by class loader, and each group contributes only its highest
    // parsed version.
    if (isGriffin()) {
      Map<ClassLoaderReference, List<ReferenceType>> loaderToTypeMap = new HashMap<ClassLoaderReference, List<ReferenceType>>();
      for (ReferenceType type : allClasses) {
        if (RebelConventions.isVersionedClassName(type.name()) && s.equals(RebelConventions.originalClassName(type.name()))) {
          // Original loaders were handled previously.
          if (loadersToIgnore.contains(classloader(type))) {
            continue;
          }
          ClassLoaderReference key = classloader(type);
          List<ReferenceType> list = loaderToTypeMap.get(key);
          if (list == null) {
            list = new ArrayList<ReferenceType>();
            loaderToTypeMap.put(key, list);
          }
          list.add(type);
        }
      }
      for (List<ReferenceType> list : loaderToTypeMap.values()) {
        if (list == null) {
          continue;
        }
        ReferenceType versionedType = findLatestVersionType(list);
        if (versionedType != null) {
          result.add((ReferenceType) JRWrapper.wrap(virtualMachine(), versionedType));
        }
      }
    }

    return result;
  }

  /**
   * Returns the entry with the highest integer after the last separator: "_" in griffin mode,
   * "$$M$" otherwise. For example, Foo$$M$1, Foo$$M$4 and Foo$$M$2 give Foo$$M$4. Names without a
   * numeric suffix are skipped, a tie keeps the earlier entry, and null comes back if no name
   * parses.
   */
  private ReferenceType findLatestVersionType(List<ReferenceType> list) {
    String substring = isGriffin() ? "_" : "$$M$";
    int prevVersion = -1;
    ReferenceType prevVersionType = null;
    for (ReferenceType type : list) {
      String stringVer = substringAfterLast(type.name(), substring);
      try {
        int version = Integer.parseInt(stringVer);
        if (version > prevVersion) {
          prevVersion = version;
          prevVersionType = type;
        }
      } catch (NumberFormatException nfEx) {
        // do nothing
      }
    }
    return prevVersionType;
  }

  /**
   * Groups types by class loader and then by original class name, keeping one latest version per
   * group, or the whole group when no name carries a parsable version. Types whose loader lookup
   * returns null are dropped.
   */
  List<ReferenceType> latestTypes(List<ReferenceType> subordinates) {
    List<ReferenceType> result = new ArrayList<ReferenceType>();
    
    // First phase organise array of ReferenceTypes to Map<ClassloaderId, Map<OriginalClassName, List<ReferenceType>>> 
    Map<ClassLoaderReference, Map<String, List<ReferenceType>>> loaderToTypeMap = new HashMap<ClassLoaderReference, Map<String, List<ReferenceType>>>();
    for (ReferenceType type : subordinates) {
      ClassLoaderReference key = classloader(type);
      if (key == null) {
        continue;
      }
      Map<String, List<ReferenceType>> nameToTypeMap = loaderToTypeMap.get(key);
      if (nameToTypeMap == null) {
        nameToTypeMap = new HashMap<String, List<ReferenceType>>();
        loaderToTypeMap.put(key, nameToTypeMap);
      }      
      String originalName = RebelConventions.originalClassName(type.name());
      List<ReferenceType> list = nameToTypeMap.get(originalName);
      if (list == null) {
        list = new ArrayList<ReferenceType>();
        nameToTypeMap.put(originalName, list);
      }
      list.add(type);
    }
    
    // Second phase find the latest versioned type
    for (Map<String, List<ReferenceType>> nameToTypeMap : loaderToTypeMap.values()) {
      for (List<ReferenceType> versionedTypes : nameToTypeMap.values()) {
        ReferenceType latestType = findLatestVersionType(versionedTypes);
        if (latestType != null) {
          result.add((ReferenceType) JRWrapper.wrap(virtualMachine(), latestType));
        } else {
          // no version found, so all types are added
          result.addAll(JRWrapper.wrapReferenceTypes(virtualMachine(), versionedTypes));
        }
      }
    }

    return result;
  }

  /**
   * Falls back to the original type when no versioned type parses.
   */
  ReferenceType latestType(ReferenceType originalType, List<ReferenceType> allTypes) {
    List<ReferenceType> versionedTypes = versionedTypes(originalType, allTypes);
    ReferenceType latestType = findLatestVersionType(versionedTypes);
    return latestType != null ? latestType : originalType;
  }

  /**
   * Returns the text after the last separator, or "" when the separator is missing or ends the
   * string. For example, "Foo$$M$3" gives "3" and "Foo$$M$" gives "".
   */
  private static String substringAfterLast(String str, String separator) {
    int pos = str.lastIndexOf(separator);
    if (pos == -1 || pos == str.length() - separator.length()) {
      return "";
    }
    return str.substring(pos + separator.length());
  }

  /**
   * Keeps versioned types whose names start with the original name plus "$$M$". Outside android
   * the loader must also equal the original's; a null original loader excludes every candidate.
   */
  private List<ReferenceType> versionedTypes(ReferenceType originalType, List<ReferenceType> allTypes) {
    String originalClassName = RebelConventions.originalClassName(originalType.name());
    List<ReferenceType> result = new ArrayList<ReferenceType>();
    for (ReferenceType type : allTypes) {
      if (!RebelConventions.isVersionedClassName(type.name()) || !type.name().startsWith(originalClassName + "$$M$")) {
        continue;
      }
      ClassLoaderReference cl = classloader(originalType);
      // class loaders are not compared on Android
      if (!isAndroid() && (cl == null || !cl.equals(classloader(type)))) {
        continue;
      }
      result.add(type);
    }

    return result;
  }

  /**
   * Prefix match on the raw name, so a type that merely starts with className also counts when it
   * is versioned or an accessor.
   */
  private boolean hasVersionedType(String className, List<ReferenceType> allTypes) {
    for (ReferenceType type : allTypes) {
      if (type.name().startsWith(className) && (RebelConventions.isVersionedClassName(type.name()) || RebelConventions.isAccessorClassName(type.name()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Threads are filtered by VmUtil.filterThreads before wrapping.
   */
  public List<ThreadReference> allThreads() {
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

  /**
   * Under IDE type 1, while rebel is present and the mode is not griffin, constant pool access is
   * reported as unavailable whatever the underlying VM supports.
   */
  public boolean canGetConstantPool() {
    if (Configuration.getInstance().getIDEType() == 1 
        && isRebelPresent() && !isGriffin()) {
      return false;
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

  private EventQueue eventQueue;

  /**
   * Wrapped lazily once under this object's monitor, so every caller shares the same queue
   * wrapper.
   */
  public synchronized EventQueue eventQueue() {
    if (eventQueue == null) {
      eventQueue = (EventQueue) JREventWrapper.wrap(this, underlying().eventQueue());
    }
    return eventQueue;
  }

  public EventRequestManager eventRequestManager() {
    return JRRequestWrapper.wrap(this, underlying().eventRequestManager());
  }

  public void exit(int i) {
    underlying().exit(i);
  }

  public String getDefaultStratum() {
    return underlying().getDefaultStratum();
  }

  /**
   * Wrappers are unwrapped before the list is passed down, because the underlying VM expects its
   * own mirrors.
   */
  public long[] instanceCounts(List<? extends ReferenceType> list) {
    return underlying().instanceCounts(JRWrapper.unwrapReferenceTypes(list));
  }

  public BooleanValue mirrorOf(boolean b) {
    return JRWrapper.wrap(this, underlying().mirrorOf(b));
  }

  public ByteValue mirrorOf(byte b) {
    return JRWrapper.wrap(this, underlying().mirrorOf(b));
  }

  public CharValue mirrorOf(char c) {
    return JRWrapper.wrap(this, underlying().mirrorOf(c));
  }

  public ShortValue mirrorOf(short i) {
    return JRWrapper.wrap(this, underlying().mirrorOf(i));
  }

  public IntegerValue mirrorOf(int i) {
    return JRWrapper.wrap(this, underlying().mirrorOf(i));
  }

  public LongValue mirrorOf(long l) {
    return JRWrapper.wrap(this, underlying().mirrorOf(l));
  }

  public FloatValue mirrorOf(float v) {
    return JRWrapper.wrap(this, underlying().mirrorOf(v));
  }

  public DoubleValue mirrorOf(double v) {
    return JRWrapper.wrap(this, underlying().mirrorOf(v));
  }

  public StringReference mirrorOf(String s) {
    return JRWrapper.wrap(this, underlying().mirrorOf(s));
  }

  public VoidValue mirrorOfVoid() {
    return (VoidValue) JRWrapper.wrap(this, underlying().mirrorOfVoid());
  }

  public String name() {
    return underlying().name();
  }

  public Process process() {
    return underlying().process();
  }

  /**
   * Key used to match redefined types against reloaded ones: the name, a space, and the generic
   * signature or "" when there is none, so "a.Foo" without generics gives "a.Foo ".
   */
  private static String getRTSignature(ReferenceType rt) {
    String name = rt.name();
    String sig = rt.genericSignature();
    return name + ' ' + (sig == null ? "" : sig);
  }

  /**
   * Candidate entry in filterGriffinIntermediate; name holds the name-plus-loader key, not the
   * plain class name.
   */
  static class VersionReferenceType {
    final String name;
    
    final ReferenceType type;
    
    final int version;
    
    final byte[] bytes;

    public VersionReferenceType(String name, ReferenceType type, int version, byte[] bytes) {
      this.name = name;
      this.type = type;
      this.version = version;
      this.bytes = bytes;
    }
  }

  /**
   * Highest version accepted per key; it persists across redefineClasses calls.
   */
  private final Map<String, Integer> maxSeenVersion = new HashMap<String, Integer>();

  /**
   * Keeps one entry per base name and class loader: the highest version in this batch, and only if
   * it is not lower than any version accepted in earlier calls. Equal versions pass.
   */
  private Map<? extends ReferenceType, byte[]> filterGriffinIntermediate(Map<? extends ReferenceType, byte[]> intermediate) {
    Map<ReferenceType, byte[]> result = new HashMap<ReferenceType, byte[]>();
    Map<String, VersionReferenceType> latestVersions = new HashMap<String, VersionReferenceType>(); 
    for (Map.Entry<? extends ReferenceType, byte[]> entry : intermediate.entrySet()) {
      ReferenceType type = JRWrapper.unwrap(entry.getKey());
      int version = 0;
      String name = type.name();
      // Parses the number after the last '_', cut at a '/': "a.Foo$$M$_jr_7" gives version 7 and
      // base name "a.Foo". A non-numeric suffix throws NumberFormatException, and names without
      // the marker count as version 0.
      if (name.contains("$$M$_jr_")) {
        name = name.substring(name.lastIndexOf('_') + 1);
        int slashIndex = name.indexOf('/');
        if (slashIndex != -1) {
          name = name.substring(0, slashIndex);
        }
        version = Integer.parseInt(name);
        name = type.name().substring(0, type.name().indexOf("$$M$_jr_"));
      }
      String key = name + "::" + type.classLoader().uniqueID();
      VersionReferenceType current = latestVersions.get(key);
      if (current == null || version > current.version) {
        latestVersions.put(key, new VersionReferenceType(key, type, version, entry.getValue()));
      }
    }
    
    for (VersionReferenceType current : latestVersions.values()) {
      if (maxSeenVersion.containsKey(current.name) && current.version < maxSeenVersion.get(current.name)) {
        continue;
      }
      maxSeenVersion.put(current.name, current.version);
      result.put(current.type, current.bytes);
    }
    
    return result;
  }

  private volatile boolean reloading = false;
  
  public boolean isReloading() {
    return reloading;
  }

  /**
   * Splits the requested classes into reloadable types, which the debugger integration reloads,
   * and the rest, which go to the underlying VM's redefineClasses. Listeners hear about a possible
   * thread state change first.
   */
  public void redefineClasses(Map<? extends ReferenceType, byte[]> classToByte) {
    threadStateChanged();
    final List<ReferenceType> reloadableMaps = new ArrayList<ReferenceType>();
    Map<ReferenceType, byte[]> redefineMap = new HashMap<ReferenceType, byte[]>();
    Set<String> ignoredClassSignaturesForReloads = new HashSet<String>();
    // Reload handling needs both a debugger integration and the handleReloading setting; griffin
    // batches are first reduced to their latest versions.
    boolean hasDebugger = debuggerIntegration != null;
    boolean shouldHandleReload = hasDebugger && Configuration.getInstance().handleReloading();
    if (isGriffin() && hasDebugger) {
      classToByte = filterGriffinIntermediate(classToByte);
    }
    for (Map.Entry<? extends ReferenceType, byte[]> entry : classToByte.entrySet()) {
      ReferenceType type = JRWrapper.unwrap(entry.getKey());
      // Each type is unwrapped and mapped to its proxy before classification, so the reload and
      // redefine lists hold proxies, not versioned types.
      type = proxyType(type);
      if (!type.isPrepared()) {
        log.log("Encountered unprepared type in redefineClasses " + type);
      }
      if (shouldHandleReload && type.isPrepared() && isReloadableType(type)) {
        reloadableMaps.add(type);
        ignoredClassSignaturesForReloads.add(getRTSignature(type));
      } else {
        // Rebel-named classes that are not reloaded are never passed to the underlying redefine.
        if (!RebelConventions.isRebelClassName(type.name())) {
          redefineMap.put(type, entry.getValue());
        }
      }
    }
    if (hasDebugger) {
      // Outside IDE type 1, a redefine entry whose name and generic signature match a reloaded
      // type is removed.
      if (Configuration.getInstance().getIDEType() != 1) {
        // Types handled by the reload are not redefined again
        for (Iterator<ReferenceType> iterator = redefineMap.keySet().iterator(); iterator.hasNext();) {
          ReferenceType type = iterator.next();
          if (ignoredClassSignaturesForReloads.contains(getRTSignature(type))) {
            iterator.remove();
          }
        }
      }
      if (log.isEnabled()) {
        log.log("Redefine classes reloadable [" + reloadableMaps + ']');
      }
      // Types are flushed before the reload and again after it. The reloading flag is reset in
      // finally, so isReloading turns false again even when checkAndReload throws.
      VmUtil.flushTypes(reloadableMaps);
      if (!reloadableMaps.isEmpty()) {
        reloading = true;
        try {
          debuggerIntegration.checkAndReload(reloadableMaps);
        } finally {
          reloading = false;
        }
        VmUtil.flushTypes(reloadableMaps);
      }
    }
    if (!redefineMap.isEmpty()) {
      if (log.isEnabled()) {
        log.log("Redefine classes other [" + redefineMap.keySet() + ']');
      }
      // UnsupportedOperationException from the underlying VM is rethrown only when no debugger
      // integration is set.
      try {
        underlying().redefineClasses(redefineMap);
      } catch (UnsupportedOperationException uEx) {
        // We can ignore this exception if the debugger is present.
        if (!hasDebugger) {
          throw uEx;
        }
      }
    }
    // empty cache after redefine events
    for (ReferenceType t : redefineMap.keySet()) {
      // Wrappers of reloaded types are not removed here; rebelClassPrepared removes those when
      // their proxies are prepared.
      referenceTypeWrapperCache.remove(t);
    }
  }
  
  /**
   * Listeners are held weakly, so one that is no longer referenced elsewhere drops out without
   * being unregistered.
   */
  private final Collection<JRThreadStateListener> threadStateListeners = 
      Collections.synchronizedCollection(Collections.newSetFromMap(new WeakHashMap<JRThreadStateListener, Boolean>()));

  public void registerThreadStateListener(JRThreadStateListener listener) {
    threadStateListeners.add(listener);
  }

  /**
   * Iteration holds the collection's own lock, as a synchronized collection requires for
   * iteration.
   */
  public void threadStateChanged() {
    synchronized (threadStateListeners) {
      for (JRThreadStateListener listener : threadStateListeners) {
        listener.threadStateMayHaveChanged();
      }
    }
  }

  /**
   * Resumes every thread except the debugger control thread, one at a time; a thread collected
   * during the loop is skipped.
   */
  public void resumeAllExceptControlThread() {
    synchronized (threadLock()) {
      for (ThreadReference thread : underlying().allThreads()) {
        if (debuggerIntegration != null && debuggerIntegration.getDebuggerThread().equals(thread)) {
          continue;
        }
        try {
          thread.resume();
        } catch (ObjectCollectedException ignore) {
        }
      }
    }
  }

  private void suspendAllExceptControlThread() {
    synchronized (threadLock()) {
      for (ThreadReference thread : underlying().allThreads()) {
        if (debuggerIntegration != null && debuggerIntegration.getDebuggerThread().equals(thread)) {
          continue;
        }
        try {
          thread.suspend();
        } catch (ObjectCollectedException ignore) {
        }
      }
    }
  }

  /**
   * With per-thread mode, each thread except the control thread is resumed. Otherwise the control
   * thread is suspended once before the VM-wide resume, so its count nets to zero: 1 becomes 2,
   * then 1 after the resume.
   */
  public void resume() {
    if (log.isEnabled()) {
      log.log("resume");
    }
    threadStateChanged();
    synchronized (threadLock()) {
      if (log.isEnabled() && debuggerIntegration != null) {
        log.log("debugger control thread suspend count before resume " +
            debuggerIntegration.getDebuggerThread().suspendCount());
      }
      if (disableResumeAllThreads()) {
        resumeAllExceptControlThread();
      } else {
        if (debuggerIntegration != null) {
          debuggerIntegration.getDebuggerThread().suspend();
        }
        underlying().resume();
      }
      if (log.isEnabled() && !Configuration.getInstance().disableLogAfterResume()) {
        for (ThreadReference t : underlying().allThreads()) {
          log.log("suspend count after vm resume " + VmUtil.getThreadName(t) + " " + t.suspendCount());
        }
      }
    }
  }

  public void setDebugTraceMode(int i) {
    underlying().setDebugTraceMode(i);
  }

  public void setDefaultStratum(String s) {
    underlying().setDefaultStratum(s);
  }

  /**
   * Mirrors resume: after the VM-wide suspend the control thread is resumed once, so its suspend
   * count ends where it started and it keeps running.
   */
  public void suspend() {
    threadStateChanged();
    if (disableResumeAllThreads()) {
      suspendAllExceptControlThread();
    } else {
      underlying().suspend();
      if (debuggerIntegration != null) {
        debuggerIntegration.getDebuggerThread().resume();
      }
    }
  }

  public List<ThreadGroupReference> topLevelThreadGroups() {
    return JRWrapper.wrapThreadGroupReferences(virtualMachine(), underlying().topLevelThreadGroups());
  }

  public String version() {
    return underlying().version();
  }

  /**
   * These factories create a new wrapper on every call; only thread references, reference types
   * and primitive types are cached below.
   */
  Field field(Field f) {
    return JRWrapper.p(new JRField(this, f));
  }

  Field field(Field f, Field originalField, int version) {
    return JRWrapper.p(new JRField(this, f, originalField, version));
  }

  /**
   * Weak keys and weak values: an entry disappears when its thread mirror is collected, and a
   * wrapper collected earlier is rebuilt on the next lookup.
   */
  private final Map<ThreadReference, WeakReference<ThreadReference>> threadMap = new WeakHashMap<ThreadReference, WeakReference<ThreadReference>>();

  /**
   * Returns the existing wrapper while it is still reachable, so repeated lookups for the same
   * thread give the same object.
   */
  ThreadReference threadReference(ThreadReference t) {
    synchronized (threadMap) {
      WeakReference<ThreadReference> reference = threadMap.get(t);
      ThreadReference ref = null;
      if (reference != null) {
        ref = reference.get();
      }
      if (ref == null) {
        ref = (ThreadReference) JRWrapper.p(new JRThreadReference(this, t));
        threadMap.put(t, new WeakReference<ThreadReference>(ref));
      }
      return ref;
    }
  }

  StackFrame stackFrame(StackFrame frame, int version) {
    return JRWrapper.p(new JRStackFrame(this, frame, version));
  }

  public StackFrame stackFrame(StackFrame frame, int proxyVersion, StackFrame eventFrame) {
    return JRWrapper.p(new JRStackFrame(this, frame, proxyVersion, eventFrame));
  }

  MonitorInfo monitorInfo(MonitorInfo info) {
    return JRWrapper.p(new JRMonitorInfo(this, info));
  }

  ThreadGroupReference threadGroupReference(ThreadGroupReference t) {
    return JRWrapper.p(new JRThreadGroupReference(this, t));
  }

  LocalVariable localVariable(LocalVariable l) {
    return JRWrapper.p(new JRLocalVariable(this, l));
  }

  Method method(Method m) {
    return JRWrapper.p(new JRMethod(this, m));
  }

  Method method(Method m, Method originalMethod, int version) {
    return JRWrapper.p(new JRMethod(this, m, originalMethod, version));
  }

  Location location(Location l) {
    return JRWrapper.p(new JRLocation(this, l));
  }

  ClassLoaderReference classLoaderReference(ClassLoaderReference c) {
    return JRWrapper.p(new JRClassLoaderReference(this, c));
  }

  ClassObjectReference classObjectReference(ClassObjectReference c) {
    return JRWrapper.p(new JRClassObjectReference(this, c));
  }

  ArrayReference arrayReference(ArrayReference a) {
    return JRWrapper.p(new JRArrayReference(this, a));
  }

  StringReference stringReference(StringReference s) {
    return JRWrapper.p(new JRStringReference(this, s));
  }

  /**
   * Wrapper per underlying reference type; redefineClasses, rebelClassPrepared and
   * classRetransformed remove entries so the next lookup builds a fresh wrapper.
   */
  private Map<ReferenceType, ReferenceType> referenceTypeWrapperCache = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  /**
   * A non-null originalClass produces a fresh, uncached wrapper carrying the remapped name; only
   * plain requests share the cached wrapper.
   */
  InterfaceType interfaceType(InterfaceType t, String originalClass) {
    if (originalClass != null) {
      return (InterfaceType) JRWrapper.p(new JRInterfaceType(this, t, originalClass));
    }
    synchronized (referenceTypeWrapperCache) {
      ReferenceType res = referenceTypeWrapperCache.get(t);
      if (res == null) {
        res = JRWrapper.p(new JRInterfaceType(this, t));
        referenceTypeWrapperCache.put(t, res);
      }
      return (InterfaceType) res;
    }
  }

  /**
   * Same caching rule as interfaceType: a remapped name bypasses the cache, and otherwise one
   * wrapper per type is reused under the cache's lock.
   */
  ClassType classType(ClassType t, String originalClass) {
    if (originalClass != null) {
      return (ClassType) JRWrapper.p(new JRClassType(this, t, originalClass));
    }
    synchronized (referenceTypeWrapperCache) {
      ReferenceType res = referenceTypeWrapperCache.get(t);
      if (res == null) {
        res = JRWrapper.p(new JRClassType(this, t));
        referenceTypeWrapperCache.put(t, res);
      }
      return (ClassType) res;
    }
  }

  ArrayType arrayType(ArrayType t) {
    synchronized (referenceTypeWrapperCache) {
      ReferenceType res = referenceTypeWrapperCache.get(t);
      if (res == null) {
        res = JRWrapper.p(new JRArrayType(this, t));
        referenceTypeWrapperCache.put(t, res);
      }
      return (ArrayType) res;
    }
  }

  ObjectReference objectReference(ObjectReference o) {
    return JRWrapper.p(new JRObjectReference(this, o));
  }

  VoidValue voidValue(VoidValue v) {
    return JRWrapper.p(new JRVoidValue(this, v));
  }

  BooleanValue booleanValue(BooleanValue i) {
    return JRWrapper.p(new JRBooleanValue(this, i));
  }

  ByteValue byteValue(ByteValue i) {
    return JRWrapper.p(new JRByteValue(this, i));
  }

  CharValue charValue(CharValue i) {
    return JRWrapper.p(new JRCharValue(this, i));
  }

  DoubleValue doubleValue(DoubleValue i) {
    return JRWrapper.p(new JRDoubleValue(this, i));
  }

  FloatValue floatValue(FloatValue i) {
    return JRWrapper.p(new JRFloatValue(this, i));
  }

  IntegerValue integerValue(IntegerValue i) {
    return JRWrapper.p(new JRIntegerValue(this, i));
  }

  LongValue longValue(LongValue i) {
    return JRWrapper.p(new JRLongValue(this, i));
  }

  ShortValue shortValue(ShortValue i) {
    return JRWrapper.p(new JRShortValue(this, i));
  }

  private VoidType voidType;

  /**
   * Created once on first use; on later calls the argument is ignored. The other primitive type
   * factories below follow the same rule.
   */
  synchronized VoidType voidType(VoidType t) {
    if (voidType == null) {
      voidType = JRWrapper.p(new JRVoidType(this, t));
    }
    return voidType;
  }

  private ByteType byteType;

  synchronized ByteType byteType(ByteType t) {
    if (byteType == null) {
      byteType = JRWrapper.p(new JRByteType(this, t));
    }
    return byteType;
  }

  private BooleanType booleanType;

  synchronized BooleanType booleanType(BooleanType t) {
    if (booleanType == null) {
      booleanType = JRWrapper.p(new JRBooleanType(this, t));
    }
    return booleanType;
  }

  private CharType charType;

  synchronized CharType charType(CharType t) {
    if (charType == null) {
      charType = JRWrapper.p(new JRCharType(this, t));
    }
    return charType;
  }

  private DoubleType doubleType;

  synchronized DoubleType doubleType(DoubleType t) {
    if (doubleType == null) {
      doubleType = JRWrapper.p(new JRDoubleType(this, t));
    }
    return doubleType;
  }

  private FloatType floatType;

  synchronized FloatType floatType(FloatType t) {
    if (floatType == null) {
      floatType = JRWrapper.p(new JRFloatType(this, t));
    }
    return floatType;
  }

  private IntegerType integerType;

  synchronized IntegerType integerType(IntegerType t) {
    if (integerType == null) {
      integerType = JRWrapper.p(new JRIntegerType(this, t));
    }
    return integerType;
  }

  private LongType longType;

  synchronized LongType longType(LongType t) {
    if (longType == null) {
      longType = JRWrapper.p(new JRLongType(this, t));
    }
    return longType;
  }

  private ShortType shortType;

  synchronized ShortType shortType(ShortType t) {
    if (shortType == null) {
      shortType = JRWrapper.p(new JRShortType(this, t));
    }
    return shortType;
  }
}
