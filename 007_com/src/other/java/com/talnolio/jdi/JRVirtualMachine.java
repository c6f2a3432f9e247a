/*
 * Wraps a JDI VirtualMachine so that the mirrors it hands out are JR* wrappers bound to this
 * instance, and so that class lookups and redefinitions use the newest versioned copy of a
 * reloadable class instead of the original. The constructor inspects the target's threads and
 * resumes the debugger control thread if it is suspended. It then builds the event, breakpoint,
 * step and class-prepare managers around this instance and waits for any pending attach. A
 * DebuggerIntegration arrives later through startAttach, attachSuccess and attachCompleted, and
 * getters such as getDebuggerIntegration and getGriffinMarker block until it arrives or 15 seconds
 * pass. Suspend and resume leave the control thread running and are serialised on threadLock;
 * wrapper and current-type caches are dropped when classes are prepared, retransformed or
 * redefined.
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
import com.sun.jdi.ClassNotPreparedException;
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
import com.talnolio.jdi.array.NopArrayHandler;
import com.talnolio.jdi.array.ProxyArrayHandler;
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
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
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
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings( { "JdkObsolete" })
public class JRVirtualMachine extends JRMirror implements VirtualMachine {

	private static final Logger log = Logger.getLogger("vm");

	private final VirtualMachine underlying;
	private final String vmName;
	// Set only by rebelPresent(); volatile so a reader on another thread sees the flag once it is
	// set.
	private volatile boolean rebelPreset;

	private final RebelEventManager eventManager;

	private final RebelBreakpointManager breakpointManager;

	private final RebelMethodBreakpointManager methodBreakpointManager;

	private final RebelClassPrepareManager classPrepareManager;

	private final BreakPointAccessor breakPointAccessor;

	private final RebelStepManager stepManager;

	private final EventRequestManager eventRequestManager;

	private final EventQueue eventQueue;

	// Monitor that serialises changes to thread suspend counts in detach, resume and the
	// resume/suspend-all helpers, so that their loops over threads do not interleave.
	private final Object threadLock = new Object();

	// False only when the underlying VM reports its name as "Classic VM"; exposed through
	// canDisbleGC().
	private final boolean canDisableGC;

	public JRVirtualMachine(VirtualMachine underlying) {
		// The VM is the root of the mirror tree, so no parent VM or underlying mirror is passed to
		// JRMirror; virtualMachine() returns this instance instead.
		super(null, null);
		this.underlying = underlying;
		canDisableGC = ! "Classic VM".equals(underlying.name());
		if (log.isEnabled()) {
			log.log("Underlying VM is name:" + underlying.name() + ", version:"
					+ underlying.version() + ", description:" + underlying.description());
			log.log("VM canDisableGC flag: " + this.canDisableGC);
		}
		vmName = underlying().name();
		// A single pass over the target's threads records whether any thread is running and picks
		// out the debugger control thread, which decides later whether to resume it and whether to
		// wait for an attach.
		boolean hasRunningThread = false;
		for (ThreadReference tr : underlying.allThreads()) {
			if (VmUtil.isRebelDebuggerThread(tr)) {
				setDebuggerThread(tr);
			}
			if (! tr.isSuspended()) {
				hasRunningThread = true;
			}
		}
		log.log("Found running threads " + hasRunningThread);
		log.log("Found debugger control thread " + (debuggerThread != null));
		// A control thread found suspended at attach time is resumed here, and the flag stops
		// vmStartEventReceived from resuming it a second time.
		if (debuggerThread != null && debuggerThread.isSuspended()) {
			log.log("Resuming debugger control thread");
			this.resumeDebuggerThreadOnStart = true;
			debuggerThread.resume();
		}
		breakPointAccessor = initBreakPointAccessor();
		this.eventManager = new RebelEventManager(this);
		this.breakpointManager = new RebelBreakpointManager(this);
		this.classPrepareManager = new RebelClassPrepareManager(this);
		this.methodBreakpointManager = new RebelMethodBreakpointManager(this);
		this.stepManager = new RebelStepManager(this);
		// The request manager and the event queue are wrapped after the managers exist, so that
		// requests and events passing through them can reach those managers through this instance.
		this.eventRequestManager = JRRequestWrapper.wrap(this, underlying().eventRequestManager());
		this.eventQueue = JREventWrapper.wrap(this, this.underlying().eventQueue());
		// diHolder is a field initializer and so already exists here; the wait returns at once
		// unless an attach has been started and the configuration allows runtime calls.
		if (hasRunningThread || debuggerThread != null) {
			waitForAttachToComplete();
		}
		log.log("VirtualMachine created");
	}

	// Re-scans the live thread list, because threads may have started or been suspended since the
	// constructor ran.
	private boolean hasRunningThread() {
		for(ThreadReference tr : underlying.allThreads()) {
			if (! tr.isSuspended()) {
				return true;
			}
		}
		return false;
	}

	// Called on the VM start event; resumes the control thread only when the constructor did not
	// resume it already, it is still suspended, and no other thread is running.
	public void vmStartEventReceived(){
		if (debuggerThread != null) {
			// already resumed in the constructor
			if (resumeDebuggerThreadOnStart) {
				return;
			}
			if (debuggerThread.isSuspended()) {
				if (! hasRunningThread()) {
					log.log("Resuming debugger control thread from VmStartEvent");
					debuggerThread.resume();
				}
			}
		}
	}

	// Picks the accessor once at construction by comparing the configured IDE code with a fixed
	// constant; any other code gets an accessor that answers UNKNOWN for every event.
	private BreakPointAccessor initBreakPointAccessor() {
		if (Configuration.getInstance().ideIdentificationAsCode() == 288230376151711744L) {
			return new IntellijRequestorAccessor();
		}
		else {
			return new BreakPointAccessor() {
				public SuspendPolicy getBreakpointSuspendPolicy(Event event) {
					return SuspendPolicy.UNKNOWN;
				}
			};
		}
	}

	/**
	 * Marks Rebel as present in the target VM.
	 */
	public void rebelPresent() {
		rebelPreset = true;
	}

	/**
	 * @return true if Rebel was marked as present
	 */
	public boolean isRebelPresent() {
		return rebelPreset;
	}

	/**
	 * Starts an attach; callers waiting for the debugger integration block
	 * until the attach completes or times out.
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

	public boolean canAttach() {
		return diHolder.canAttach();
	}

	// Resumes the control thread repeatedly until its suspend count reaches zero; for example, a
	// count of 3 takes three resume calls. Exceptions, such as a thread that has already died, are
	// swallowed so that the integration is still cleared afterwards.
	public void detach(){
		ThreadReference tr = getDebuggerThread();
		if (tr != null) {
			if (log.isEnabled()) {
				log.log("detaching");
			}
			try {
				synchronized (threadLock()) {
					while(tr.suspendCount() > 0) {
						tr.resume();
					}
				}
			} catch (Exception e) {
				// ignore Exception
			}
		}
		// After this, canAttach() returns false and getDebuggerIntegration() returns null, and any
		// threads waiting for the attach are woken.
		diHolder.detach();
	}

	private ThreadReference debuggerThread;
	private boolean resumeDebuggerThreadOnStart;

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

	// Holds the attach state under its own monitor: attaching and attachTime are set by
	// startAttach and cleared by attach or attachCompleted, and di is the integration once
	// attached.
	private class DebuggerIntegationHolder {
		private boolean attaching;
		private long attachTime;
		DebuggerIntegration di;

		private boolean canAttach = true;

		/**
		 * Waits at most 15000 ms measured from attachTime, not from the call; an attach started at
		 * t=1000 and checked at t=4000 waits at most 12000 ms. wait() releases this monitor, so
		 * attach() and attachCompleted() can run and notifyAll ends the loop early.
		 */
		synchronized void waitForAttachToComplete() {
			if (! Configuration.getInstance().canCallRebelRuntime()) {
				return;
			}
			if(attaching) {
				try {
					// will be finished in 15 sec in worst case
					final long timeout = 15000;
					long waitTime = attachTime +timeout - System.currentTimeMillis();
					while(attaching && waitTime > 0) {
						this.wait(waitTime);
						waitTime = attachTime + timeout - System.currentTimeMillis();
					}
					if (attaching) {
						log.log("attaching timed out");
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag instead of propagating the exception; the caller
					// then continues with whatever di holds at that moment.
					Thread.currentThread().interrupt();
				}
			}

		}

		/**
		 * Synchronized, but the wait inside releases the lock, so a pending attach can complete
		 * while this caller blocks.
		 */
		synchronized DebuggerIntegration getDebuggerIntegration() {
			waitForAttachToComplete();
			return di;
		}

		synchronized boolean isDebuggerIntegrationSet() {
			return di != null;
		}

		/**
		 * When runtime calls are disabled, attaching is never set, so waitForAttachToComplete
		 * never blocks.
		 */
		synchronized void startAttach() {
			if (! Configuration.getInstance().canCallRebelRuntime()) {
				return;
			}
			attaching = true;
			attachTime = System.currentTimeMillis();
		}

		synchronized void attachCompleted(){
			attaching = false;
			this.notifyAll();
		}

		/**
		 * Clears attaching before publishing di and raises the request timeout before notifyAll,
		 * so woken waiters see the new integration and the longer timeout.
		 */
		synchronized void attach(DebuggerIntegration di) {
			attaching = false;
			this.di = di;
			increaseEclipseRequestTimeout();
			this.notifyAll();
		}

		/**
		 * Reuses attach(null) to clear the integration and wake waiters; canAttach stays false
		 * afterwards, because nothing in the class sets it back to true.
		 */
		synchronized void detach() {
			this.canAttach = false;
			attach(null);
		}

		synchronized boolean canAttach() {
			return canAttach;
		}
	}

	private final DebuggerIntegationHolder diHolder = new DebuggerIntegationHolder();

	// Only when VmUtil.isEclipseVMImpl accepts the underlying VM: reads the private fields
	// fPacketReceiveManager and then fVM by reflection and calls setRequestTimeout with 60*1000
	// ms. Any reflective failure is logged and the default timeout is kept.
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
				m.invoke(vm, 60*1000);
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	// Set through setGriffinMarker and read by detectReloadableType, which treats a class
	// implementing this interface as reloadable; the getter waits for a pending attach first.
	private volatile ReferenceType griffinMarker;

	public ReferenceType getGriffinMarker() {
		waitForAttachToComplete();
		return griffinMarker;
	}

	public void setGriffinMarker(ReferenceType griffinMarker) {
		this.griffinMarker = griffinMarker;
	}

	// Holds the registered types together with their superclasses; a synchronized set, because
	// registration and lookup may run on different threads.
	private final Collection<ReferenceType> griffinObject = Collections.synchronizedSet(new HashSet<ReferenceType>());

	public boolean isGriffinObject(ReferenceType rt) {
		waitForAttachToComplete();
		return griffinObject.contains(rt);
	}

	// Matches by exact type name over a synchronized set; the for-each loop itself is not done
	// under the set's lock.
	public boolean isGriffinObject(String typeName) {
		waitForAttachToComplete();
		for(ReferenceType rt : griffinObject){
			if(typeName.equals(rt.name())) {
				return true;
			}
		}
		return false;
	}

	// The argument must be a ClassType, or the cast throws. The class and each superclass are
	// added, stopping before java.lang.Object or at a null superclass; for A extends B extends
	// Object, both A and B are added.
	public void setGriffinObject(ReferenceType rt) {
		for (ClassType ct = (ClassType) rt; ct != null && !Object.class.getName().equals(ct.name()); ct = ct.superclass()) {
			this.griffinObject.add(ct);
		}
	}

	private final Set<String> griffinStackTraceClasses = Collections.synchronizedSet(new HashSet<String>());

	public void setGriffinStackTraceClasses(List<ReferenceType> types){
		for(ReferenceType rt : types) {
			this.griffinStackTraceClasses.add(rt.name());
		}
	}

	// Returns the live synchronized set, not a copy, so callers see later additions.
	public Set<String> getGriffinStackTraceClasses() {
		return this.griffinStackTraceClasses;
	}

	public boolean canDisbleGC() {
		return canDisableGC;
	}

	public RebelEventManager eventManager() {
		return this.eventManager;
	}

	public RebelMethodBreakpointManager methodBreakpointManager() {
		return this.methodBreakpointManager;
	}

	public RebelBreakpointManager breakpointManager() {
		return this.breakpointManager;
	}

	/**
	 * @return breakpoint accessor or accessor that never helps.
	 */
	public BreakPointAccessor breakpointAccessor() {
		return breakPointAccessor;
	}

	public RebelClassPrepareManager classPrepareManager() {
		return classPrepareManager;
	}

	public RebelStepManager stepManager() {
		return this.stepManager;
	}

	public Object threadLock() {
		return this.threadLock;
	}

	private final Map<ReferenceType, ReferenceType> verToProxyMap = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

	// Returns the given type unchanged; redefineClasses calls it on every entry before sorting.
	public ReferenceType proxyType(ReferenceType rt) {
		return rt;
	}

	// on InternalException the type is evicted and null is returned
	private ClassLoaderReference classloader(ReferenceType rt) {
		try {
			return rt.classLoader();
		} catch(InternalException ie) {
			if (log.isEnabled()) {
				log.log("evicting " + rt.name() + " because of " + ie);
			}
			VmUtil.removeReferenceType(rt);
			return null;
		}
	}

	// Caches the reloadable decision per unwrapped type; a missing key means "not yet decided",
	// and Boolean.FALSE is stored for negative results so detection runs only on a miss.
	private final Map<ReferenceType, Boolean> isReloadableMap = new ConcurrentHashMap<ReferenceType, Boolean>(100, 0.75f, 2);

	// Array types are never reloadable. On a cache miss the result is computed, and monitoring of
	// class-prepare events is registered for reloadable types before the answer is stored; two
	// threads missing at the same time may both compute and register.
	public boolean isReloadableType(ReferenceType rt) {
		rt = JRWrapper.unwrap(rt);
		if(rt instanceof ArrayType) {
			return false;
		} else {
			boolean result = false;
			Boolean isProxy = isReloadableMap.get(rt);
			if(Boolean.TRUE.equals(isProxy)) {
				result = true;
			}
			if(isProxy == null) {
				result = detectReloadableType(rt);
				if(result) {
					createProxyTypeData(rt);
				}
				isReloadableMap.put(rt, result);
				if (log.isEnabled()) {
					log.log("isReloadableType " + rt.name()+ " " + result);
				}
			}
			return result;
		}
	}

	// Decides in this order: names under "java." are never reloadable, versioned names always are,
	// a class is reloadable when it directly implements the marker, and an interface is judged by
	// the integration when one exists, otherwise by whether it directly extends the marker.
	private boolean detectReloadableType(ReferenceType rt) {
		if (rt.name().startsWith("java.")) {
			return false;
		}
		if (RebelConventions.isVersionedClassName(rt.name())) {
			return true;
		} else {
			List<InterfaceType> interfaces = null;
			if (rt instanceof ClassType) {
				interfaces = ((ClassType)rt).interfaces();
			} else if (rt instanceof InterfaceType) {
				// for interfaces the debugger integration decides when available
				DebuggerIntegration di = getDebuggerIntegration();
				if(di != null)
					return di.isReloadableClass(rt);
				interfaces = ((InterfaceType)rt).superinterfaces();
			}
			if (interfaces != null) {
				for (InterfaceType it : interfaces) {
					if (it.equals(getGriffinMarker())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// Maps a reloadable type to the class the integration reports as current; cleared in
	// rebelClassPrepared whenever a versioned class is prepared.
	private final Map<ReferenceType, ReferenceType> currentTypeMap = 
			Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

	// Returns the argument itself for arrays, for non-reloadable types and when no integration is
	// attached; only answers from the integration are cached.
	public ReferenceType getCurrentType(ReferenceType rt) {
		if(rt instanceof ArrayType) {
			return rt;
		}
		if (! isReloadableType(rt)) {
			return rt;
		}
		ReferenceType result = currentTypeMap.get(rt);
		if(result != null) {
			return result;
		} else {
			DebuggerIntegration di = getDebuggerIntegration();
			if(di != null) {
				result = di.getCurrentClass(rt);
				currentTypeMap.put(rt, result);
				return result;
			}
		}
		return rt;
	}

	public boolean hasReloaded() {
		return true;
	}

	private void createProxyTypeData(ReferenceType rt) {
		eventManager().monitorRebelClassPerpareEvents(rt);
	}

	// After a versioned class is prepared, the cached wrapper of its proxy type and every
	// current-type mapping may be stale, so both are dropped along with the configuration's cached
	// data; the verType argument is not used here.
	public void rebelClassPrepared(ReferenceType proxyType, ReferenceType verType) {
		this.referenceTypeWrapperCache.remove(proxyType);
		currentTypeMap.clear();
		Configuration.getInstance().removeCacedData();
	}

	// For each loaded class with this name, across class loaders, flushes VmUtil's cached data,
	// drops the cached wrapper so the next lookup builds a fresh one, and resubmits its
	// breakpoints. Configuration caches are cleared only when at least one class matched.
	public void classRetransformed(String className) {
		List<ReferenceType> types = underlying().classesByName(className);
		if(!types.isEmpty()) {
			Configuration.getInstance().removeCacedData();
		}
		for (ReferenceType rt: types) {
			flushType(rt);
			this.referenceTypeWrapperCache.remove(rt);
			breakpointManager.resubmitBreakpoints(rt);
		}
	}

	// Drops the first "$$RE$".length() characters, which is 5, without checking them; for example
	// "$$RE$com.x.Foo" becomes "com.x.Foo".
	public void classRetransformed(ReferenceType retransformMarker) {
		String name = retransformMarker.name();
		classRetransformed(name.substring("$$RE$".length()));
	}

	private void flushType(ReferenceType rt) {
		if (log.isEnabled()) {
			log.log("flush type " + rt.name());
		}
		VmUtil.flushType(rt);
	}

	private ObjectReference wrapObjectReference(ObjectReference or) {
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
		return this.underlying;
	}

	@Override
	public String toString() {
		return underlying().toString();
	}

	// Wraps every loaded class without substituting versions; latestTypes is the helper that
	// collapses versions.
	public List<ReferenceType> allClasses() {
		StopWatch sw = StopWatchImpl.create("VM#allClasses");
		try {
			return JRWrapper.wrapReferenceTypes(this.virtualMachine(), this.underlying().allClasses());
		} finally {
			sw.stop();
		}
	}

	// Builds the result in three steps: originals, each replaced by its newest versioned type from
	// the same loader; then, for loaders that have no original, the newest versioned type whose
	// original name equals the requested name. Rebel class names are hidden when configured, and
	// before a reload the originals are wrapped unchanged.
	public List<ReferenceType> classesByName(String name) {
		StopWatch sw = StopWatchImpl.create("VM#classesByName");
		try {
			List<ReferenceType> result = new ArrayList<ReferenceType>();
			if (Configuration.getInstance().hideRebelClasses() && RebelConventions.isRebelClassName(name)) {
				return result;
			}
			DebuggerIntegration di = getDebuggerIntegration();
			List<ReferenceType> originalTypes = this.underlying().classesByName(name);
			if (di != null) {
				if (di.isBeforeReload()) {
					for (ReferenceType originalType : originalTypes) {
						result.add(JRWrapper.wrap(this.virtualMachine(), originalType));
					}
					return result;
				}
			}

			// Filled only for IDE type 1 when the anonymous inner name has a versioned
			// counterpart; maps each original type to the one the integration says really
			// corresponds to it when the two names differ.
			Map<ReferenceType, ReferenceType> typeMapping = new HashMap<ReferenceType, ReferenceType>();
			// As case of anonymous inner class have implicit same name corresponding to
			// versioned and original versions, we have to map manually.
			List<ReferenceType> candidateTypes = getCandidateTypes(name, di);

			if (Configuration.getInstance().getIDEType() == 1
					&& di != null
					&& name.indexOf('$') != -1
					&& TypeUtil.isAnnonomousInner(name)
					&& hasVersionedType(name, candidateTypes)) {

				for (ReferenceType rt : originalTypes) {
					ReferenceType mapped = di.mapInnerClassType(rt);
					if (!rt.name().equals(mapped.name())) {
						typeMapping.put(rt, mapped);
					}
				}
			}
			Set<ClassLoaderReference> foundClassLoaders = new HashSet<ClassLoaderReference>();
			// A mapped type is wrapped under the original's name as its fake name, so the caller
			// sees the name it asked for while working with the mapped type.
			for(ReferenceType rt : originalTypes) {
				String fakeName = null;
				ReferenceType mapped = typeMapping.get(rt);
				if (mapped != null) {
					fakeName = rt.name();
					rt = mapped;
				}
				// Loaders of the originals are recorded so that the next loop skips versioned
				// types from the same loaders, which are already covered by latestType.
				foundClassLoaders.add(classloader(rt));
				ReferenceType latest = latestType(rt, candidateTypes);
				result.add(JRWrapper.wrap(this.virtualMachine(), latest, fakeName));
			}
			Map<ClassLoaderReference, List<ReferenceType>> found = new HashMap<ClassLoaderReference, List<ReferenceType>>();
			for(ReferenceType rt : candidateTypes) {
				if(RebelConventions.isVersionedClassName(rt.name())
						&& name.equals(RebelConventions.originalClassName(rt.name()))
						&& !foundClassLoaders.contains(classloader(rt))) {
					ClassLoaderReference clr = classloader(rt);
					List<ReferenceType> foundTypes = found.get(clr);
					if(foundTypes == null) {
						foundTypes = new ArrayList<ReferenceType>();
						found.put(clr, foundTypes);
					}
					foundTypes.add(rt);
				}
			}
			// Each loader contributes at most one extra type, the highest version found; a loader
			// whose list has no numeric suffixes adds nothing.
			for(List<ReferenceType> list : found.values()) {
				if(list == null) {
					continue;
				}
				ReferenceType rt = findLatestVersionType(list);
				if(rt != null) {
					result.add(JRWrapper.wrap(this.virtualMachine(), rt));
				}
			}
			return result;
		} finally {
			sw.stop();
		}
	}

	// For IDE types 2 and 5 with an attached integration, asks the integration for every version
	// of the name and drops unprepared ones; otherwise, or when the integration returns null,
	// falls back to every class loaded in the VM.
	private List<ReferenceType> getCandidateTypes(String name, DebuggerIntegration di) {
		StopWatch sw = StopWatchImpl.create("VM#getCandidateTypes");
		try {
			if (di != null) {
				if (Configuration.getInstance().getIDEType() == 2
						|| Configuration.getInstance().getIDEType() == 5) {
					List<ReferenceType> allVersionsOfClasses = di.getAllVersionsOfClassesByName(name);
					if (allVersionsOfClasses != null) {
						return filterOutUnpreparedClasses(allVersionsOfClasses);
					}
				}
			}
			return this.underlying().allClasses();
		} finally {
			sw.stop();
		}
	}

	/**
	 * @return new filtered list
	 */
	private List<ReferenceType> filterOutUnpreparedClasses(List<ReferenceType> classes) {
		StopWatch sw = StopWatchImpl.create("VM#filterOutUnpreparedClasses");
		try {
			List<ReferenceType> preparedClasses = new ArrayList<ReferenceType>();
			for(ReferenceType classType : classes) {
				if (! isUnPrepared(classType)) {
					preparedClasses.add(classType);
				}
			}
			return preparedClasses;
		} finally {
			sw.stop();
		}
	}

	/**
	 * Checks if a type is unprepared. This method will not throw ClassNotPreparedException.
	 *
	 * @param classType to check its prepare state
	 * @return true if class is not prepared
	 */
	private boolean isUnPrepared(ReferenceType classType) {
		StopWatch sw = StopWatchImpl.create("VM#isUnPrepared");
		try {
			if (! classType.isPrepared()) {
				try {
					classType.fields();
					return false;
				}
				catch (ClassNotPreparedException e) {
					return true;
				}
			}
			else {
				return false;
			}
		} finally {
			sw.stop();
		}
	}

	// Compares the numeric text after the last underscore, so among "Foo$$M$_jr_2" and
	// "Foo$$M$_jr_10", 10 wins, not the larger string. Names without a numeric suffix are skipped,
	// ties keep the earlier entry, and an empty list or no numeric suffix gives null.
	private ReferenceType findLatestVersionType(List<ReferenceType> verTypes) {
		StopWatch sw = StopWatchImpl.create("VM#findLatestVersionType");
		try {
			int maxVersion = -1;
			ReferenceType result = null;
			for (ReferenceType rt : verTypes) {
				String s = rt.name();
				String suffix = substringAfterLast(s, "_");
				try {
					int version = Integer.parseInt(suffix);
					if (version > maxVersion) {
						maxVersion = version;
						result = rt;
					}
				} catch (NumberFormatException e) {
				}
			}
			return result;
		} finally {
			sw.stop();
		}
	}

	// Groups types by class loader and then by original class name, and keeps the newest version
	// of each group; a group where no name ends in a number is returned whole. Types whose loader
	// lookup fails are dropped entirely.
	List<ReferenceType> latestTypes(List<ReferenceType> allTypes) {
		List<ReferenceType> result = new ArrayList<ReferenceType>();
		Map<ClassLoaderReference, Map<String, List<ReferenceType>>> found =
			new HashMap<ClassLoaderReference, Map<String, List<ReferenceType>>>();
		for(ReferenceType rt : allTypes) {
			ClassLoaderReference clr = classloader(rt);
			if(clr == null) continue;
			Map<String, List<ReferenceType>> clFound = found.get(clr);
			if(clFound == null) {
				clFound = new HashMap<String, List<ReferenceType>>();
				found.put(clr, clFound);
			}
			String originalClassName = RebelConventions.originalClassName(rt.name());
			List<ReferenceType> foundTypes = clFound.get(originalClassName);
			if(foundTypes == null) {
				foundTypes = new ArrayList<ReferenceType>();
				clFound.put(originalClassName, foundTypes);
			}
			foundTypes.add(rt);
		}
		for(Map<String, List<ReferenceType>> cl: found.values()) {
			for(List<ReferenceType> list : cl.values()) {
				ReferenceType rt = findLatestVersionType(list);
				if(rt != null) {
					result.add(JRWrapper.wrap(this.virtualMachine(), rt));
				} else {
					result.addAll(JRWrapper.wrapReferenceTypes(this.virtualMachine(), list));
				}
			}
		}
		return result;
	}

	// Falls back to the original type when no versioned copy with a numeric suffix exists in the
	// same loader.
	ReferenceType latestType(ReferenceType original, List<ReferenceType> allTypes) {
		List<ReferenceType> verTypes = versionedTypes(original, allTypes);
		ReferenceType latest = findLatestVersionType(verTypes);
		return latest != null ? latest : original;
	}

	// Returns "" when the separator is absent or ends the string: "Foo_12" gives "12", while
	// "Foo_" and "Foo" give "".
	private static String substringAfterLast(String str, String separator) {
		int pos = str.lastIndexOf(separator);
		if (pos == -1 || pos == (str.length() - separator.length())) {
			return "";
		}
		return str.substring(pos + separator.length());
	}

	// Accepts a type only when its name is versioned, starts with the original name followed by
	// "$$M$", and its loader equals the original's non-null loader; for original "a.B",
	// "a.B$$M$_jr_3" in the same loader qualifies.
	private List<ReferenceType> versionedTypes(ReferenceType original, List<ReferenceType> allTypes) {
		String name = RebelConventions.originalClassName(original.name());
		List<ReferenceType> tmp = new ArrayList<ReferenceType>();
		for(ReferenceType rt : allTypes) {
			if(RebelConventions.isVersionedClassName(rt.name())
					&& rt.name().startsWith(name + "$$M$")) {
				ClassLoaderReference cl = classloader(original);
				if(cl != null && cl.equals(classloader(rt))) {
					tmp.add(rt);
				}
			}
		}
		return tmp;
	}

	// Only a prefix check on the name combined with the versioned-name test; the class loader is
	// not compared here.
	private boolean hasVersionedType(String unversionedName, List<ReferenceType> types) {
		for (ReferenceType rt : types) {
			if (rt.name().startsWith(unversionedName) && RebelConventions.isVersionedClassName(rt.name())) {
				return true;
			}
		}
		return false;
	}

	// VmUtil.filterThreads runs on the raw list before wrapping, so threads it removes never reach
	// the caller.
	public List<ThreadReference> allThreads() {
		return JRWrapper.wrapThreadReferences(this.virtualMachine(), VmUtil.filterThreads(this.underlying().allThreads()));
	}

	// The capability queries from here through canWatchFieldModification return the underlying
	// VM's answers unchanged.
	public boolean canAddMethod() {
		return this.underlying().canAddMethod();
	}

	public boolean canBeModified() {
		return this.underlying().canBeModified();
	}

	public boolean canForceEarlyReturn() {
		return this.underlying().canForceEarlyReturn();
	}

	public boolean canGetBytecodes() {
		return this.underlying().canGetBytecodes();
	}

	public boolean canGetClassFileVersion() {
		return this.underlying().canGetClassFileVersion();
	}

	public boolean canGetConstantPool() {
		return this.underlying().canGetConstantPool();
	}

	public boolean canGetCurrentContendedMonitor() {
		return this.underlying().canGetCurrentContendedMonitor();
	}

	public boolean canGetInstanceInfo() {
		return this.underlying().canGetInstanceInfo();
	}

	public boolean canGetMethodReturnValues() {
		return this.underlying().canGetMethodReturnValues();
	}

	public boolean canGetMonitorFrameInfo() {
		return this.underlying().canGetMonitorFrameInfo();
	}

	public boolean canGetMonitorInfo() {
		return this.underlying().canGetMonitorInfo();
	}

	public boolean canGetOwnedMonitorInfo() {
		return this.underlying().canGetOwnedMonitorInfo();
	}

	public boolean canGetSourceDebugExtension() {
		return this.underlying().canGetSourceDebugExtension();
	}

	public boolean canGetSyntheticAttribute() {
		return this.underlying().canGetSyntheticAttribute();
	}

	public boolean canPopFrames() {
		return this.underlying().canPopFrames();
	}

	public boolean canRedefineClasses() {
		return this.underlying().canRedefineClasses();
	}

	public boolean canRequestMonitorEvents() {
		return this.underlying().canRequestMonitorEvents();
	}

	public boolean canRequestVMDeathEvent() {
		return this.underlying().canRequestVMDeathEvent();
	}

	public boolean canUnrestrictedlyRedefineClasses() {
		return this.underlying().canUnrestrictedlyRedefineClasses();
	}

	public boolean canUseInstanceFilters() {
		return this.underlying().canUseInstanceFilters();
	}

	public boolean canUseSourceNameFilters() {
		return this.underlying().canUseSourceNameFilters();
	}

	public boolean canWatchFieldAccess() {
		return this.underlying().canWatchFieldAccess();
	}

	public boolean canWatchFieldModification() {
		return this.underlying().canWatchFieldModification();
	}

	public String description() {
		return this.underlying().description();
	}

	public void dispose() {
		this.underlying().dispose();
	}

	public EventQueue eventQueue() {
		return this.eventQueue;
	}

	public EventRequestManager eventRequestManager() {
		return this.eventRequestManager;
	}

	public void exit(int arg0) {
		this.underlying().exit(arg0);
	}

	public String getDefaultStratum() {
		return this.underlying().getDefaultStratum();
	}

	// The types are unwrapped first, since the underlying VM receives raw mirrors; the counts come
	// back in the same order.
	public long[] instanceCounts(List< ? extends ReferenceType> arg0) {
		return this.underlying().instanceCounts(JRWrapper.unwrapReferenceTypes(arg0));
	}

	// Each mirrorOf result is wrapped so that values created here report this VM as their virtual
	// machine.
	public BooleanValue mirrorOf(boolean value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public ByteValue mirrorOf(byte value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public CharValue mirrorOf(char value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public ShortValue mirrorOf(short value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public IntegerValue mirrorOf(int value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public LongValue mirrorOf(long value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public FloatValue mirrorOf(float value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public DoubleValue mirrorOf(double value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public StringReference mirrorOf(String value) {
		return JRWrapper.wrap(this, this.underlying().mirrorOf(value));
	}

	public VoidValue mirrorOfVoid() {
		return JRWrapper.wrap(this, this.underlying().mirrorOfVoid());
	}

	public String name() {
		return this.underlying().name();
	}

	public Process process() {
		return this.underlying().process();
	}

	// Builds the key used to match plain redefinitions against reloadable types: name, a space,
	// then the generic signature or "" when absent, e.g. "a.B " for a non-generic class.
	private static String getRTSignature(ReferenceType rt){
		String name = rt.name();
		String signature = rt.genericSignature();
		return name +' '+(signature == null ? "" : signature);
	}

	private static class VersionReferenceType {
		final String name;
		final ReferenceType type;
		final int version;
		final byte [] bytes;

		public VersionReferenceType(String name, ReferenceType type, int version, byte [] bytes){
			this.name = name;
			this.type = type;
			this.version = version;
			this.bytes = bytes;
		}
	}

	// Persists across redefineClasses calls: the highest version already passed on for each
	// "name::loaderId" key. It is a plain HashMap, used only from filterGriffinIntermediate.
	private final Map<String, Integer> maxSeenVersion = new HashMap<String, Integer>();

	// Collapses the input to one entry per original name and class loader, keeping the highest
	// version; for "a.B$$M$_jr_3" the text after the last '_' (cut at a '/') gives 3 and the key
	// is "a.B::" plus the loader's uniqueID. Unversioned names count as version 0, a non-numeric
	// suffix throws NumberFormatException, and an entry below a version already passed earlier is
	// skipped, while an equal version passes.
	private Map<? extends ReferenceType,byte[]> filterGriffinIntermediate(Map<? extends ReferenceType,byte[]> classes) {
		Map<ReferenceType,byte[]> result = new HashMap<ReferenceType,byte[]>();
		Map<String, VersionReferenceType> maxVersion = new HashMap<String, VersionReferenceType>();
		for(Map.Entry<? extends ReferenceType,byte[]> e: classes.entrySet()){
			ReferenceType rt = JRWrapper.unwrap(e.getKey());
			int version = 0;
			String originName = rt.name();
			if(originName.contains("$$M$_jr_")) {
				String versionSuffix = originName.substring(originName.lastIndexOf('_') + 1);
				int slash = versionSuffix.indexOf('/');
				if (slash != -1)  {
					versionSuffix = versionSuffix.substring(0, slash);
				}
				version = Integer.parseInt(versionSuffix);
				originName = originName.substring(0, originName.indexOf("$$M$_jr_"));
			}
			originName = originName + "::" + rt.classLoader().uniqueID();
			VersionReferenceType vtype =  maxVersion.get(originName);
			if(vtype == null || version > vtype.version){
				maxVersion.put(originName, new VersionReferenceType(originName, rt, version, e.getValue()));
			}
		}
		for(VersionReferenceType vtype: maxVersion.values()){
			if(maxSeenVersion.containsKey(vtype.name) && vtype.version < maxSeenVersion.get(vtype.name)) {
				continue;
			}
			maxSeenVersion.put(vtype.name, vtype.version);
			result.put(vtype.type, vtype.bytes);
		}
		return result;
	}

	// True only while the integration's checkAndReload runs; the finally block clears it even when
	// the reload throws.
	private volatile boolean reloading = false;

	public boolean isReloading() {
		return reloading;
	}

    // Listeners are told first, because threads may change state during redefinition. With an
    // integration attached, intermediate versions are filtered and reloadable prepared types go to
    // checkAndReload; every other non-Rebel type goes to the VM's own redefineClasses. Unprepared
    // types are always redefined the plain way.
    public void redefineClasses(Map<? extends ReferenceType,byte[]> classes) {
		threadStateChanged();
		List<ReferenceType> proxyClasses = new ArrayList<ReferenceType>();
		Map<ReferenceType,byte[]> map = new HashMap<ReferenceType,byte[]>();
		Set<String> reloadableClassNames = new HashSet<String>();
		boolean debuggerIntegrationIsActive = getDebuggerIntegration() != null;
		boolean handleReloading = debuggerIntegrationIsActive && Configuration.getInstance().handleReloading();
		if(debuggerIntegrationIsActive) {
			classes = filterGriffinIntermediate(classes);
		}
		for (Map.Entry<? extends ReferenceType,byte[]> e: classes.entrySet()) {
			ReferenceType rt = JRWrapper.unwrap(e.getKey());
			rt = proxyType(rt);
			if(!rt.isPrepared()) {
				log.log("Encountered unprepared type in redefineClasses " + rt);
			}
			if(handleReloading && rt.isPrepared() && isReloadableType(rt)) {
				proxyClasses.add(rt);
				reloadableClassNames.add(getRTSignature(rt));
			} else {
				if (! RebelConventions.isRebelClassName(rt.name())) {
					map.put(rt, e.getValue());
				}
			}
		}
		// Reloadable types are flushed both before and after checkAndReload, so nothing cached
		// from before the reload survives it.
		if(debuggerIntegrationIsActive) {
			if(Configuration.getInstance().getIDEType() != 1) {
				// drop plain redefinitions of types that are reloaded through the integration
				for (Iterator<ReferenceType> i = map.keySet().iterator(); i.hasNext();) {
					ReferenceType r = i.next();
					if(reloadableClassNames.contains(getRTSignature(r))){
						i.remove();
					}
				}
			}
			if(log.isEnabled()) {
				log.log("Redefine classes reloadable [" + proxyClasses + ']');
			}
			VmUtil.flushTypes(proxyClasses);
			if(!proxyClasses.isEmpty()) {
				reloading = true;
				try {
					getDebuggerIntegration().checkAndReload(proxyClasses);
				} finally {
					reloading = false;
				}
				VmUtil.flushTypes(proxyClasses);
			}
		}
		if(!map.isEmpty()) {
			if (log.isEnabled()) {
				log.log("Redefine classes other [" + map.keySet() + ']');
			}
			// UnsupportedOperationException is rethrown only without an integration; with one
			// attached, the integration path has already handled the reloadable classes.
			try {
				this.underlying().redefineClasses(map);
			} catch(UnsupportedOperationException ex) {
				if(! debuggerIntegrationIsActive) {
					throw ex;
				}
			}
		}
		// Cached wrappers of plainly redefined types are dropped so that the next lookup builds
		// wrappers reflecting the new definitions.
		for(Iterator<ReferenceType> i = map.keySet().iterator(); i.hasNext();) {
			referenceTypeWrapperCache.remove(i.next());
		}
	}

	// Backed by a WeakHashMap, so registering does not keep a listener alive; iteration must hold
	// the collection's lock, as threadStateChanged does.
	private final Collection<JRThreadStateListener> threadStateListeners = Collections.synchronizedCollection(Collections.newSetFromMap(new WeakHashMap<JRThreadStateListener, Boolean>()));

	public void registerThreadStateListener(JRThreadStateListener listener) {
		 this.threadStateListeners.add(listener);
	}

	public void threadStateChanged() {
		synchronized(threadStateListeners) {
			for(Iterator<JRThreadStateListener> i = threadStateListeners.iterator(); i.hasNext();) {
				i.next().threadStateMayHaveChanged();
			}
		}
	}

	// Uses the known control thread when one has been found; before that, falls back to VmUtil's
	// thread check.
	private boolean isDebuggerThread(ThreadReference tr) {
		if(debuggerThread != null) {
			return debuggerThread.equals(tr);
		} else {
			return VmUtil.isRebelDebuggerThread(tr);
		}
	}

	// Resumes each thread once, under threadLock, skipping the control thread;
	// ObjectCollectedException for a thread that is gone is ignored so the loop continues.
	public void resumeAllExceptControlThread() {
		synchronized(this.threadLock()) {
			List<ThreadReference> threads = this.underlying().allThreads();
			for(ThreadReference tr: threads) {
				if(isDebuggerThread(tr)) continue;
				try {
					tr.resume();
				} catch (ObjectCollectedException e) {
					
				}
			}
		}
	}

    // Mirror of resumeAllExceptControlThread: suspends each thread once, under threadLock, and
    // ignores threads that have been collected.
    private void suspendAllExceptControlThread() {
		synchronized(this.threadLock()) {
			List<ThreadReference> threads = this.underlying().allThreads();
			for(ThreadReference tr: threads) {
				if(isDebuggerThread(tr)) continue;
				try {
					tr.suspend();
				} catch (ObjectCollectedException e) {
					
				}
			}
		}
	}

	public void resume() {
		if(log.isEnabled()) {
			log.log("resume");
		}
		threadStateChanged();
		synchronized (threadLock()) {
			ThreadReference debuggerThread = getDebuggerThread();
			if (log.isEnabled() && debuggerThread != null) {
				log.log("debugger control thread suspend count before resume " + debuggerThread.suspendCount());
			}
			// Worked example: a control thread at count 0 goes to 1 here and back to 0 after the
			// VM-wide resume.
			if(debuggerThread != null) {
				// offsets the VM-wide resume so the control thread's suspend count stays unchanged
				debuggerThread.suspend();
			}
			underlying().resume();
			if (log.isEnabled() && ! Configuration.getInstance().disableLogSuspendCounts()) {
				for (ThreadReference tr : this.underlying().allThreads()) {
					log.log("suspend count after vm resume " + VmUtil.getThreadName(tr) + ' '
							+ tr.suspendCount());
				}
			}
		}
	}

	public void setDebugTraceMode(int traceFlags) {
		this.underlying().setDebugTraceMode(traceFlags);
	}

	public void setDefaultStratum(String stratum) {
		this.underlying().setDefaultStratum(stratum);
	}

	// The VM-wide suspend raises every thread's count, so resuming the control thread right after
	// brings it back to its previous count and it keeps running; unlike resume(), this does not
	// hold threadLock.
	public void suspend() {
		threadStateChanged();
		this.underlying().suspend();
		ThreadReference debuggerThread = getDebuggerThread();
		if(debuggerThread != null) {
			debuggerThread.resume();
		}
	}

	public List<ThreadGroupReference> topLevelThreadGroups() {
		return JRWrapper.wrapThreadGroupReferences(this.virtualMachine(), this.underlying().topLevelThreadGroups());
	}

	public String version() {
		return this.underlying().version();
	}

	// Creates a new JRField for each call and passes it through JRWrapper.p; the three-argument
	// form also carries a proxy field and explicit modifiers.
	com.sun.jdi.Field field(com.sun.jdi.Field field){
		return JRWrapper.p(new JRField(this, field));
	}

	com.sun.jdi.Field field(com.sun.jdi.Field field, com.sun.jdi.Field proxyField, int modifiers){
		return JRWrapper.p(new JRField(this, field, proxyField, modifiers));
	}

	// Weak keys and weak values let both the underlying thread and its wrapper be collected; a
	// plain WeakHashMap is not thread-safe, hence the synchronized block on it.
	private final Map<ThreadReference, WeakReference<ThreadReference>> threadMap = new WeakHashMap<ThreadReference, WeakReference<ThreadReference>>();

	// Returns the same wrapper for a thread while that wrapper is still reachable; if it has been
	// collected, a new one is built and stored in its place.
	ThreadReference threadReference(ThreadReference tr) {
		synchronized(threadMap) {
			ThreadReference result = null;
			WeakReference<ThreadReference> ref = this.threadMap.get(tr);
			if(ref != null) {
				result = ref.get();
			}
			if(result == null) {
				result = JRWrapper.p(new JRThreadReference(this, tr));
				this.threadMap.put(tr, new WeakReference<ThreadReference>(result));
			}
			return result;
		}
	}

	StackFrame stackFrame(StackFrame sf, int index){
		return JRWrapper.p(new JRStackFrame(this, sf, index));
	}

	public StackFrame stackFrame(StackFrame reflected, int index, StackFrame proxy){
		return JRWrapper.p(new JRStackFrame(this, reflected, index, proxy));
	}

	MonitorInfo monitorInfo(MonitorInfo mi){
		return JRWrapper.p(new JRMonitorInfo(this, mi));
	}

	ThreadGroupReference threadGroupReference(ThreadGroupReference tgr){
		return JRWrapper.p(new JRThreadGroupReference(this, tgr));
	}

	LocalVariable localVariable(LocalVariable l){
		return JRWrapper.p(new JRLocalVariable(this, l));
	}

	com.sun.jdi.Method method(com.sun.jdi.Method m) {
		return JRWrapper.p(new JRMethod(this, m));
	}

	com.sun.jdi.Method method(com.sun.jdi.Method m, com.sun.jdi.Method proxyMethod, int modifiers) {
		return JRWrapper.p(new JRMethod(this, m, proxyMethod, modifiers));
	}

	Location location(Location l){
		return JRWrapper.p(new JRLocation(this, l));
	}

	ClassLoaderReference classLoaderReference(ClassLoaderReference clr){
		return JRWrapper.p(new JRClassLoaderReference(this, clr));
	}

	ClassObjectReference classObjectReference(ClassObjectReference cor){
		return JRWrapper.p(new JRClassObjectReference(this, cor));
	}

	// The array handler is chosen per call from the configuration: ProxyArrayHandler when array
	// handling is enabled, NopArrayHandler otherwise.
	ArrayReference arrayReference(ArrayReference ar){
		ArrayHandler arrayHandler = Configuration.getInstance().handleArrays()
							? new ProxyArrayHandler(this, ar)
							: new NopArrayHandler(ar);
		return JRWrapper.p(new JRArrayReference(this, ar, arrayHandler));
	}

	StringReference stringReference(StringReference sr){
		return JRWrapper.p(new JRStringReference(this, sr));
	}

	// Holds one wrapper per underlying class, interface or array type; entries are removed on
	// redefinition, retransformation and class prepare so that stale wrappers are rebuilt.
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

	// Wrappers with a fake name bypass the cache, so the cache never holds a renamed wrapper;
	// otherwise lookup and insert happen under the cache's lock so only one wrapper per type is
	// stored.
	InterfaceType interfaceType(InterfaceType it, String fakeName) {
		if (fakeName != null) {
			return JRWrapper.p(new JRInterfaceType(this, it, fakeName));
		}
		else {
			InterfaceType type;
			synchronized (referenceTypeWrapperCache) {
				ReferenceType wrapper = this.referenceTypeWrapperCache.get(it);
				if(wrapper == null) {
					wrapper = JRWrapper.p(new JRInterfaceType(this, it));
					this.referenceTypeWrapperCache.put(it, wrapper);
				}
				type = (InterfaceType) wrapper;
			}
			return type;
		}
	}

	// Same caching as interfaceType: fake-named wrappers are built fresh and never cached, while
	// plain wrappers are created once per type under the cache's lock.
	ClassType classType(ClassType ct, String fakeName) {
		if (fakeName != null) {
			return JRWrapper.p(new JRClassType(this, ct, fakeName));
		}
		else {
			ClassType type;
			synchronized (referenceTypeWrapperCache) {
				ReferenceType wrapper = this.referenceTypeWrapperCache.get(ct);
				if(wrapper == null) {
					wrapper = JRWrapper.p(new JRClassType(this, ct));
					this.referenceTypeWrapperCache.put(ct, wrapper);
				}
				type = (ClassType) wrapper;
			}
			return type;
		}
	}

	// Array types have no fake-name form, so their wrapper is always looked up and stored in the
	// shared cache.
	ArrayType arrayType(ArrayType at) {
		ArrayType type;
		synchronized (referenceTypeWrapperCache) {
			ReferenceType wrapper = this.referenceTypeWrapperCache.get(at);
			if(wrapper == null) {
				wrapper = JRWrapper.p(new JRArrayType(this, at));
				this.referenceTypeWrapperCache.put(at, wrapper);
			}
			type = (ArrayType) wrapper;
		}
		return type;
	}

	ObjectReference objectReference(ObjectReference or){
		return JRWrapper.p(new JRObjectReference(this, or));
	}

	VoidValue voidValue(VoidValue value){
		return JRWrapper.p(new JRVoidValue(this, value));
	}

	BooleanValue booleanValue(BooleanValue value){
		return JRWrapper.p(new JRBooleanValue(this, value));
	}

	ByteValue byteValue(ByteValue value){
		return JRWrapper.p(new JRByteValue(this, value));
	}

	CharValue charValue(CharValue value){
		return JRWrapper.p(new JRCharValue(this, value));
	}

	DoubleValue doubleValue(DoubleValue value){
		return JRWrapper.p(new JRDoubleValue(this, value));
	}

	FloatValue floatValue(FloatValue value){
		return JRWrapper.p(new JRFloatValue(this, value));
	}

	IntegerValue integerValue(IntegerValue value){
		return JRWrapper.p(new JRIntegerValue(this, value));
	}

	LongValue longValue(LongValue value){
		return JRWrapper.p(new JRLongValue(this, value));
	}

	ShortValue shortValue(ShortValue value){
		return JRWrapper.p(new JRShortValue(this, value));
	}

	// Each primitive type wrapper is created on first call and reused afterwards; later arguments
	// are ignored. The methods synchronize on this instance, the same monitor used by
	// getDebuggerThread and setDebuggerThread.
	synchronized VoidType voidType(VoidType type){
		if(voidType == null) {
			voidType = JRWrapper.p(new JRVoidType(this, type));
		}
		return voidType;
	}

	synchronized ByteType byteType(ByteType type){
		if(byteType == null) {
			byteType = JRWrapper.p(new JRByteType(this, type));
		}
		return byteType;
	}

	synchronized BooleanType booleanType(BooleanType type){
		if(booleanType == null) {
			booleanType = JRWrapper.p(new JRBooleanType(this, type));
		}
		return booleanType;
	}

	synchronized CharType charType(CharType type){
		if(charType == null) {
			charType = JRWrapper.p(new JRCharType(this, type));
		}
		return charType;
	}
	synchronized DoubleType doubleType(DoubleType type){
		if(doubleType == null) {
			doubleType = JRWrapper.p(new JRDoubleType(this, type));
		}
		return doubleType;
	}
	synchronized FloatType floatType(FloatType type){
		if(floatType == null) {
			floatType = JRWrapper.p(new JRFloatType(this, type));
		}
		return floatType;
	}
	synchronized IntegerType integerType(IntegerType type){
		if(integerType == null) {
			integerType = JRWrapper.p(new JRIntegerType(this, type));
		}
		return integerType;
	}
	synchronized LongType longType(LongType type){
		if(longType == null) {
			longType = JRWrapper.p(new JRLongType(this, type));
		}
		return longType;
	}
	synchronized ShortType shortType(ShortType type){
		if(shortType == null) {
			shortType = JRWrapper.p(new JRShortType(this, type));
		}
		return shortType;
	}
}
