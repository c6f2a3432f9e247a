/*
 * Static helpers for a JDI-based debugger layer. When Configuration asks for it, thread and class
 * lists are filtered to hide agent threads and generated classes. Wrapped fields and methods are
 * mapped to the members the debugger should act on. Other helpers judge what kind of VM is
 * attached and clear cached type data inside the Sun or Eclipse JDI implementation. The reflective
 * handles for that are looked up once when the class loads and left null when the implementation
 * is absent, which makes the matching flush do nothing.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassType;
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


	public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
		// Returns the same list, not a copy, when it is null or hiding is turned off. Otherwise a
		// new list is built without the threads whose names start with rebel-.
		if (threads == null || !Configuration.getInstance().hideRebelThreads()) return threads;
		List<ThreadReference> result = new ArrayList<ThreadReference>(threads.size());
		
		for (ThreadReference tr : threads) {
			if (!isRebelThread(tr)) {
				result.add(tr);
			}
		}
		return result;
	}
	
	public static String getThreadName(ThreadReference tr) {
		// A thread whose object has been collected reports a null name, so isRebelThread treats it
		// as an ordinary thread and filterThreads keeps it.
		String name = null;
		try {
			name = tr.name();
		} catch (ObjectCollectedException nsoe) {
		}
		return name;
	}
	
	public static boolean isRebelThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return name != null && name.startsWith("rebel-");
	}

	public static boolean isRebelDebuggerThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return DEBUGGER_THREAD_NAME.equals(name);
	}

	public static boolean isRebelChangeDetectorThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return CHANGE_DETECTOR_THREAD_NAME.equals(name);
	}

	public static List<ReferenceType> filterGenReferenceTypes(JRVirtualMachine vm, List<ReferenceType> types) {
		// The list comes back unchanged when it is null, when hiding is off, or when the VM is
		// Griffin.
		if (types == null || !Configuration.getInstance().hideRebelClasses() || vm.isGriffin()) return types;
		List<ReferenceType> result = new ArrayList<ReferenceType>(types.size());
		for (ReferenceType rt : types) {
			String name = rt.name();
			// A generated class is dropped unless it is also a versioned class, which stays
			// visible.
			if (RebelConventions.isRebelClassName(name) && !RebelConventions.isVersionedClassName(name)) {
				continue;
			}
			result.add(rt);
		}
		return result;
	}

	public static <T extends ReferenceType> List<T> filterGriffinMarker(JRVirtualMachine vm, List<T> types) {
		if (types == null || !vm.isGriffin()) return types;
		List<T> result = new ArrayList<T>(types.size());
		for (T rt : types) {
			// Each type is compared to the marker with equals, and only types equal to it are
			// removed. On a non-Griffin VM the input list is returned as it is.
			if (!rt.equals(vm.getGriffinMarker())) {
				result.add(rt);
			}
		}
		return result;
	}
	
	public static Map<com.sun.jdi.Field, com.sun.jdi.Field> getTargetFields(List<? extends com.sun.jdi.Field> fields) {
		if (fields == null) return null;
		// Keyed by the target field, with the unwrapped original as the value, in input order. Two
		// fields with the same target leave one entry, holding the later field.
		Map<com.sun.jdi.Field, com.sun.jdi.Field> result = new LinkedHashMap<com.sun.jdi.Field, com.sun.jdi.Field>();
		for (com.sun.jdi.Field f : fields) {
			result.put(getTargetField(f), JRWrapper.unwrap(f));
		}
		return result;
	}
	
	public static com.sun.jdi.Field getTargetField(com.sun.jdi.Field field) {
		if (field == null) return null;
		com.sun.jdi.Field f = JRWrapperProxy.up(field);
		// When the lifted field is not a JRField, the caller's own object is returned untouched.
		if (!(f instanceof JRField)) return field;
		JRField jf = (JRField) f;
		// A versioned field maps to its proxy field when one exists. Every other JRField is
		// returned unwrapped.
		if (jf.isVersionedField() && jf.proxyField() != null) {
			return jf.proxyField();
		}
		return JRWrapper.unwrap(jf);
	}

	public static com.sun.jdi.Method getTargetMethod(com.sun.jdi.Method method) {
		if (method == null) return null;
		com.sun.jdi.Method m = JRWrapperProxy.up(method);
		if (!(m instanceof JRMethod)) return method;
		JRMethod jm = (JRMethod) m;
		// Same rule as getTargetField: a versioned method with a proxy gives the proxy, and any
		// other JRMethod is returned unwrapped.
		if (jm.isVersionedMethod() && jm.proxyMethod() != null) {
			return jm.proxyMethod();
		}
		return JRWrapper.unwrap(jm);
	}

	public static boolean isNotRebelVm(VirtualMachine vm) {
		List<ReferenceType> classes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
		// A loaded Integration class marks an agent VM at once.
		if (!classes.isEmpty()) {
			return false;
		}
		classes = vm.classesByName("java.lang.Thread");
		if (!classes.isEmpty()) {
			// Once java.lang.Thread is loaded, the answer depends only on whether its superclass
			// name starts with com.talnolio. The cast assumes that the type is a class type.
			ClassType threadClass = (ClassType) classes.get(0);
			return !threadClass.superclass().name().startsWith("com.talnolio.");
		}
		// Only the first thread reported by the VM is inspected
		boolean allThreadsRunning = false;
		List<ThreadReference> threads = vm.allThreads();
		Iterator<ThreadReference> iterator = threads.iterator();
		// An empty thread list, or a suspended first thread, gives false. A running first thread
		// gives true.
		if (iterator.hasNext()) {
			ThreadReference t = iterator.next();
			if (t.isSuspended()) {
				return false;
			}
			allThreadsRunning = true;
		}
		return allThreadsRunning;
	}

	public static void flushTypes(List<ReferenceType> types) {
		for (ReferenceType rt : types) {
			flushType(rt);
		}
	}
	
	/**
	 * Resolved during class initialization. It stays null if the Sun JDI class or method is
	 * missing or cannot be made accessible, and flushTypeSun then returns at once.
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
	 * The Eclipse path needs both this cache field and typeIdMethoddEclipse. If either lookup
	 * failed, flushTypeEclipse returns at once.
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
	
	// Drops cached type data in whichever JDI implementation backs the type
	public static void flushType(ReferenceType rt) {
		flushTypeSun(rt);
		flushTypeEclipse(rt);
	}

	private static void flushTypeSun(ReferenceType rt) {
		if (typeFlushMethodSun == null) return;
		// The runtime class name check limits the reflective call to types from the Sun
		// implementation. Exceptions from invoke are swallowed.
		if (!rt.getClass().getName().startsWith("com.sun.tools.jdi")) return;
		try {
			typeFlushMethodSun.invoke(rt);
		} catch (Exception e) {
		}
	}

	private static void flushTypeEclipse(ReferenceType rt) {
		if (typeCacheFielddEclipse == null || typeIdMethoddEclipse == null) return;
		if(!rt.getClass().getName().startsWith("org.eclipse.jdi.internal")) return;
		try {
			Object cache = typeCacheFielddEclipse.get(rt.virtualMachine());
			// Removes the entry keyed by the type's id from the VM's cache, looking up
			// remove(Object) on the cache's own runtime class. Any exception, including one from a
			// null cache, leaves the cache as it was.
			Method m = cache.getClass().getDeclaredMethod("remove", Object.class);
			m.invoke(cache, typeIdMethoddEclipse.invoke(rt));
		} catch (Exception e) {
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
		if (typeRemoveMethodSun == null) return;
		// The check is made on the VM's class, not the type's, because the removal is invoked on
		// the VM.
		if (!vm.getClass().getName().startsWith("com.sun.tools.jdi")) return;
		try {
			// The type is identified by its JNI signature, for example Ljava/lang/String; for
			// String.
			typeRemoveMethodSun.invoke(vm, rt.signature());
		} catch (Exception e) {
		}
	}

	// True when called from within Eclipse's hot code replace machinery
	public static boolean popToProxyFrame() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (StackTraceElement st : trace) {
			String s = st.getClassName();
			// Any frame counts whose class name merely contains this text, whatever its package.
			if (s != null && s.contains("JavaHotCodeReplaceManager"))
				return true;
		}
		return false;
	}

	public static boolean isEclipseVMImpl(VirtualMachine vm) {
		if (vm == null)
			return false;
		if (vm instanceof JRVirtualMachine) {
			// A wrapped VM is judged by its underlying implementation, not by the wrapper class.
			return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(((JRVirtualMachine) vm)
					.underlying().getClass().getName());
		} else {
			return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(vm.getClass().getName());
		}
	}

	public static String getSuspendPolicy(EventSet eventSet) {
		int policy = eventSet.suspendPolicy();
		switch (policy) {
		case EventRequest.SUSPEND_ALL:
			return "ALL";
		case EventRequest.SUSPEND_EVENT_THREAD:
			return "THREAD";
		case EventRequest.SUSPEND_NONE:
			return "NONE";
		default:
			// Any policy value other than the three JDI constants throws, with the value as the
			// message.
			throw new IllegalArgumentException(String.valueOf(policy));
		}
	}

	public static String identityToString(Object obj) {
		if (obj == null) return "null";
		// Uses System.identityHashCode, so an overridden hashCode or toString on obj does not
		// change the result. An instance whose identity hash is 31 gives its full class name
		// followed by @1f.
		return obj.getClass().getName() + "@"+ Integer.toHexString(System.identityHashCode(obj));
	}
	
	public static boolean isAndroid(VirtualMachine vm) {
		if (vm == null) return false;
		// Only a VM whose name() is exactly Dalvik counts, and a null VM gives false.
		return "Dalvik".equals(vm.name());
	}
	
}
