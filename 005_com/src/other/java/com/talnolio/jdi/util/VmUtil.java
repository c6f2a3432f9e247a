/*
 * Static helpers for a JDI-based debugger. They hide JRebel's own threads and generated classes
 * from thread and type lists, and map wrapped fields and methods to the ones the target VM holds.
 * They also reach into the Sun and Eclipse JDI implementations by reflection to drop cached type
 * data. The reflective handles are looked up once when the class loads; a handle stays null when
 * its implementation class is absent, and the matching flush or remove then does nothing. The
 * filters depend on the Configuration singleton and on whether the VM wrapper reports Griffin
 * mode, and they return the input list itself when filtering does not apply.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmUtil {

	/**
	 * These exact names serve the two narrow thread tests. The broader isRebelThread matches any
	 * name starting with rebel-, which covers both.
	 */
	private static final String DEBUGGER_THREAD_NAME = "rebel-debugger-thread";
	private static final String CHANGE_DETECTOR_THREAD_NAME = "rebel-change-detector-thread";

	/**
	 *
	 * @param threads List of threads in the target VM
	 * @return Given collection without rebel threads (if rebel hiding is enabled)
	 */
	public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
		// A null list or disabled hiding returns the same list object, not a copy.
		if (threads == null || !Configuration.getInstance().hideRebelThreads()) {
			return threads;
		}
		List<ThreadReference> result = new ArrayList<ThreadReference>(threads.size());
		for (ThreadReference tr : threads) {
			if (!isRebelThread(tr)) {
				result.add(tr);
			}
		}
		return result;
	}

	/**
	 *
	 * @param tr ThreadReference
	 * @return Name of thread given as argument or null of object has been collected by JVM
	 */
	public static String getThreadName(ThreadReference tr) {
		String name = null;
		try {
			name = tr.name();
		} catch (ObjectCollectedException oce) {
			// Collected thread has no name; null is returned.
		}
		return name;
	}

	/**
	 *
	 * @param tr ThreadReference
	 * @return Is given thread internal rebel's thread.
	 */
	public static boolean isRebelThread(ThreadReference tr) {
		String name = getThreadName(tr);
		// A collected thread yields a null name, so it is never treated as a JRebel thread and
		// stays in filtered lists.
		return name != null && name.startsWith("rebel-"); // If there are other JRebel threads then also fine.
	}

  /**
   * 
   * @param tr ThreadReference
   * @return Is given thread JRebel's AGENT thread
   */
  public static boolean isRebelDebuggerThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return DEBUGGER_THREAD_NAME.equals(name);
  }

  /**
   * 
   * @param tr ThreadReference
   * @return Is given thread JRebel's CHANGE DETECTOR thread
   */
  public static boolean isRebelChangeDetectorThread(ThreadReference tr) {
    String name = getThreadName(tr);
    return CHANGE_DETECTOR_THREAD_NAME.equals(name);
  }
  
	/**
	 *
	 * @param vm VM Connector
   * @param types List of ReferenceTypes
	 * @return List given collection with contained rebel classes are filtered out (if rebel hiding is enabled)
	 */
	public static List<ReferenceType> filterGenReferenceTypes(JRVirtualMachine vm, List<ReferenceType> types) {
		// Class hiding is skipped in Griffin mode; there, filterGriffinMarker removes the marker
		// type instead.
		if (types == null || !Configuration.getInstance().hideRebelClasses() || vm.isGriffin()) {
			return types;
		}
        List<ReferenceType> result = new ArrayList<ReferenceType>(types.size());
        for (ReferenceType rt : types) {
        	String name = rt.name();
        	// Keeps every class that is not a JRebel class, plus JRebel classes whose names mark
        	// them as versioned. All other JRebel-named classes are dropped.
        	if (!RebelConventions.isRebelClassName(name) ||
        	    RebelConventions.isVersionedClassName(name)) {
        		result.add(rt);
        	}
        }
        return result;
	}

	public static <T extends ReferenceType> List<T> filterGriffinMarker(JRVirtualMachine vm, List<T> types) {
		if (types == null || !vm.isGriffin()) {
			return types;
		}
		List<T> result = new ArrayList<T>(types.size());
        for (T rt : types) {
			// Removes every element equal to the VM's marker type; the remaining types keep their
			// order.
			if (!rt.equals(vm.getGriffinMarker())) {
				result.add(rt);
			}
		}
		return result;
	}

	public static Map<com.sun.jdi.Field, com.sun.jdi.Field> getTargetFields(List<? extends com.sun.jdi.Field> fields) {
		if (fields == null) {
			return null;
		}
		// LinkedHashMap keeps the input order. Each key is the target field and each value is the
		// unwrapped original, so when two fields map to the same target, only the last value stays
		// under that key.
		Map<com.sun.jdi.Field, com.sun.jdi.Field> result = new LinkedHashMap<com.sun.jdi.Field, com.sun.jdi.Field>();
		for (com.sun.jdi.Field f : fields) {
			result.put(getTargetField(f), JRWrapper.unwrap(f));
		}
		return result;
	}

	public static com.sun.jdi.Field getTargetField(com.sun.jdi.Field field) {
		if (field == null) {
			return null;
		}
		// up gives the JRebel wrapper view of a field where one exists; a field with no JRField
		// view is returned unchanged.
		com.sun.jdi.Field f = JRWrapperProxy.up(field);
		if (!(f instanceof JRField)) {
			return field;
		}
		JRField jf = (JRField) f;
		// A versioned field with a proxy field resolves to the proxy; any other wrapped field is
		// unwrapped to the underlying JDI field.
		if (jf.isVersionedField() && jf.proxyField() != null) {
			return jf.proxyField();
		}
		return JRWrapper.unwrap(jf);
	}

	public static com.sun.jdi.Method getTargetMethod(com.sun.jdi.Method method) {
		if (method == null) {
			return null;
		}
		com.sun.jdi.Method m = JRWrapperProxy.up(method);
		if (!(m instanceof JRMethod)) {
			return method;
		}
		JRMethod jm = (JRMethod) m;
		// Same rule as getTargetField: a versioned method with a proxy yields the proxy, and any
		// other wrapped method is unwrapped.
		if (jm.isVersionedMethod() && jm.proxyMethod() != null) {
			return jm.proxyMethod();
		}
		return JRWrapper.unwrap(jm);
	}

	/**
	 *
	 * @param vm VM Connector
	 * @return Is given VMImpl not JRebel VM
	 */
	public static boolean isNotRebelVm(VirtualMachine vm) {
		// Idea is simple, no rebel VM - no rebel classes. So first check if there are INTEGRATION class.
		List<ReferenceType> classes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
		// A loaded Integration class means the VM runs JRebel.
		if (!classes.isEmpty()) {
			return false;
		}
		// The result is true only when the VM reports at least one thread and none of them is
		// suspended. One suspended thread, or an empty thread list, gives false.
		boolean allThreadsRunning = false;
		List<ThreadReference> threads = vm.allThreads();
		for (ThreadReference t : threads) {
			if (t.isSuspended()) {
				return false; // Fast fail without checking all the threads.
			} else {
				allThreadsRunning = true;
			}
		}
		return allThreadsRunning;
	}

	public static void flushTypes(List<ReferenceType> types) {
		for (ReferenceType rt : types) {
			flushType(rt);
		}
	}

	/**
	 * Resolved once at class load. It is null when the Sun JDI class or its method is absent,
	 * which disables flushTypeSun.
	 */
	private static Method typeFlushMethodSun = getTypeFlushMethodSun();

	private static Method getTypeFlushMethodSun() {
		try {
			Class<?> c = Class.forName("com.sun.tools.jdi.ReferenceTypeImpl");
			Method m = c.getDeclaredMethod("noticeRedefineClass");
			m.setAccessible(true);
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null when the Eclipse VM class or its cache field is absent; flushTypeEclipse needs both
	 * this field and the id method below.
	 */
	private static Field typeCacheFielddEclipse = getTypeCacheFielddEclipse();

	private static Field getTypeCacheFielddEclipse() {
		try {
			Class<?> c = Class.forName("org.eclipse.jdi.internal.VirtualMachineImpl");
			Field f = c.getDeclaredField("fCachedReftypes");
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	private static Method typeIdMethoddEclipse = getTypeIdMethoddEclipse();

	private static Method getTypeIdMethoddEclipse() {
		try {
			Class<?> c = Class.forName("org.eclipse.jdi.internal.ReferenceTypeImpl");
			Method m = c.getDeclaredMethod("getRefTypeID");
			m.setAccessible(true);
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	public static void flushType(ReferenceType rt) {
		// Both flushes are tried; each returns silently unless the type comes from its own
		// implementation.
		flushTypeSun(rt);
		flushTypeEclipse(rt);
	}

	private static void flushTypeSun(ReferenceType rt) {
		// The type's runtime class is checked so the Sun method is invoked only on Sun JDI
		// objects. Any reflective failure is ignored, leaving the cache as it was.
		if (typeFlushMethodSun != null && rt.getClass().getName().startsWith("com.sun.tools.jdi")) {
			try {
				typeFlushMethodSun.invoke(rt);
			} catch (Exception e) {
			}
		}
	}

	private static void flushTypeEclipse(ReferenceType rt) {
		if (typeCacheFielddEclipse != null && typeIdMethoddEclipse != null && rt.getClass().getName().startsWith("org.eclipse.jdi.internal")) {
			try {
				// Removes the type's entry from the Eclipse VM's reference-type cache, keyed by
				// the type's id. The cache's remove method is looked up on its runtime class on
				// each call.
				Object cache = typeCacheFielddEclipse.get(rt.virtualMachine());

				Method m = cache.getClass().getDeclaredMethod("remove", Object.class);

				m.invoke(cache, typeIdMethoddEclipse.invoke(rt));
			} catch (Exception e) {
			}
		}
	}

	private static Method typeRemoveMethodSun = getTypeRemoveMethodSun();

	private static Method getTypeRemoveMethodSun() {
		try {
			Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineImpl");
			Method m = c.getDeclaredMethod("removeReferenceType", String.class);
			m.setAccessible(true);
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	public static void removeReferenceType(ReferenceType rt) {
		VirtualMachine vm = rt.virtualMachine();
		if (typeRemoveMethodSun != null && vm.getClass().getName().startsWith("com.sun.tools.jdi")) {
			try {
				// The Sun VM removes the type by its JNI signature, for example Ljava/lang/String;
				// for String.
				typeRemoveMethodSun.invoke(vm, rt.signature());
			} catch (Exception e) {
			}
		}
	}

	public static boolean popToProxyFrame() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// Returns true as soon as any frame on the current thread's stack belongs to a class whose
		// name contains JavaHotCodeReplaceManager.
		for (StackTraceElement st : trace) {
			// Go through frames starting from innermost frame
			String s = st.getClassName();
			if (s != null && s.contains("JavaHotCodeReplaceManager")) {
				return true;
			}
		}
		return false;
	}

  public static boolean isEclipseVMImpl(VirtualMachine vm) {
    if (vm == null) {
      return false;
    } else if (vm instanceof JRVirtualMachine) {
      return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(((JRVirtualMachine) vm).underlying().getClass().getName());
    } else {
      return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(vm.getClass().getName());
    }
  }

  public static String getSuspendPolicy(EventSet eventSet) {
    int policy = eventSet.suspendPolicy();
    switch(policy) {
      case EventRequest.SUSPEND_NONE:
        return "NONE";
      case EventRequest.SUSPEND_EVENT_THREAD:
        return "THREAD";
      case EventRequest.SUSPEND_ALL:
        return "ALL";
      // Any value outside the three JDI suspend-policy constants throws.
      default:
        throw new IllegalArgumentException(String.valueOf(policy));
    }
  }

  public static String identityToString(Object obj) {
    if (obj == null) return "null";
    // Same form as Object's default toString, for example java.lang.Object@1b6d3586. It uses the
    // identity hash, so no overridden hashCode or toString is called.
    return obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
  }
  
  public static boolean isAndroid(VirtualMachine vm) {
    if (vm == null) {
      return false;
    }
    // A VM counts as Android only when its name is exactly Dalvik; a null VM gives false.
    return "Dalvik".equals(vm.name());
  }
}
