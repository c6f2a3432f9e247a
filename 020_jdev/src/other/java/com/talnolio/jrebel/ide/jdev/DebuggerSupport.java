/*
 * Hooks JRebel into JDeveloper's JDI debugger through reflection. activate registers a JDeveloper
 * debugger configuration, then swaps the JDI VirtualMachineManager singleton for a JRWrapper
 * wrapper. Later, the configuration's cache hook calls __removeCachedData, which reaches the
 * active debug VM. That method resets per-class cached data in three of the VM's class
 * collections, then prunes breakpoint requests already marked deleted. Any reflection failure is
 * logged and swallowed, so the debugger keeps running unmodified.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

public class DebuggerSupport {

	private static final Log log = Log.getInstance(DebuggerSupport.class);

	public static void activate() {
		// Set before the reflective work, so the configuration stays registered even when the
		// wrapping below fails.
		Configuration.setInstance(new JDeveloperDebuggerConfiguration());
		try {
			// force initialization
			Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
			// Calling Bootstrap.virtualMachineManager() first forces JDI to create its manager
			// before the impl's static field is read and replaced.
			Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
			bm.invoke(null);

			Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
			Method m = c.getDeclaredMethod("virtualMachineManager");
			Object vmm = m.invoke(null);

			// Overwrites the static vmm field with the wrapped manager obtained just above.
			Field f = c.getDeclaredField("vmm");
			f.setAccessible(true);
			f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Follows JDebugger.getInstance(), then the active debugging process, then its VM. A null VM
	 * is logged as a warning and skipped. A null debugger or process instead raises a
	 * NullPointerException, which is caught and logged below.
	 */
	private static void __removeCachedData() {
		try {
			Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
			Object debugger = invoke(jdebuggerClass, "getInstance", null);
			Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
			Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);
			if (vm == null) {
				log.warn("JRebel __removeCachedData failed: vm is null");
				return;
			}
			Field f = vm.getClass().getDeclaredField("classesByReferenceType");
			f.setAccessible(true);
			Map m = (Map) f.get(vm);
			// The same reset is applied to the values of classesByReferenceType, the classes list
			// and the values of classesByName.
			clearCachedValues(m.values());

			Field f2 = vm.getClass().getDeclaredField("classes");
			f2.setAccessible(true);
			List l = (List) f2.get(vm);
			clearCachedValues(l);

			Field f3 = vm.getClass().getDeclaredField("classesByName");
			f3.setAccessible(true);
			Map m2 = (Map) f3.get(vm);
			clearCachedValues(m2.values());

			removeDeletedBreakpointRequests(vm);
		}
		catch (Exception e) {
			log.error(e);
		}
	}

    /**
     * An empty collection returns early because the reflective handles are taken from the first
     * element's class. Every element is assumed to share that class. Each element gets
     * redefiningClass() invoked, and its annotationCount set to -1.
     */
    private static void clearCachedValues(Collection jdiClasses) throws Exception {
        if( jdiClasses.isEmpty() ) {
            return;
        }

        Class<?> debugJDIClassInfo = jdiClasses.iterator().next().getClass();
        Method redefiningClass = debugJDIClassInfo.getDeclaredMethod("redefiningClass");
        redefiningClass.setAccessible(true);
        Field annotationCount = debugJDIClassInfo.getDeclaredField("annotationCount");
        annotationCount.setAccessible(true);

        for (Object clazz : jdiClasses) {
            redefiningClass.invoke(clazz);
            annotationCount.setInt(clazz, -1);
        }
    }

    /**
     * For each breakpoint in the VM's breakpoints list, this removes the event requests whose
     * EventRequestImpl.deleted flag is true. Removal goes through the iterator so the list can be
     * changed while it is walked.
     */
    private static void removeDeletedBreakpointRequests(Object debugVm) throws Exception {

        // WARNING: very intrusive and fast moving target (OpenJDK)

        Field breakpointsField = debugVm.getClass().getDeclaredField("breakpoints");
        breakpointsField.setAccessible(true);
        Field requestsField = null;

        Class<?> eventReqImplClass = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
        Field deletedField = eventReqImplClass.getDeclaredField("deleted");
        deletedField.setAccessible(true);

        List<Object> bps = (List<Object>) breakpointsField.get(debugVm);
        for (Object bp : bps) {
            // The requests field is resolved from the first breakpoint's class only and reused for
            // the rest.
            if (requestsField == null) {
                requestsField = findRequestsField(bp, "requests");
                requestsField.setAccessible(true);
            }
            List<Object> requests = (List<Object>) requestsField.get(bp);

            for (Iterator<Object> i = requests.iterator(); i.hasNext(); ) {
                Object request = i.next();
                // Wrapped requests are unwrapped because the deleted field lives on the JDI
                // EventRequestImpl, not on the wrapper.
                if( JRWrapper.isWrapped(request) ) {
                    request = JRWrapper.unwrap(request);
                }
                Boolean deleted = (Boolean) deletedField.get(request);
                if (deleted) {
                    i.remove();
                }
            }
        }
    }

    /**
     * getDeclaredField sees only a class's own fields, so the lookup climbs superclasses until it
     * finds one. It throws IllegalArgumentException once it reaches past Object.
     */
    private static Field findRequestsField(Object bp, String name) {
        Class<?> clazz = bp.getClass();
        while (clazz != null) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new IllegalArgumentException("No field on class " + bp.getClass() + " " + name);
    }

	/**
	 * Calls a declared no-argument method of c. Passing null for o invokes it as a static method.
	 */
	private static Object invoke(Class c, String name, Object o) throws Exception {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	@SuppressWarnings({"NonConstantFieldWithUpperCaseName"})
	private static class JDeveloperDebuggerConfiguration extends AbstractDebuggerConfiguration {

		private static final String LOGGING_ARGUMENT = "rebel.ide.debugger_logging";

		@Override
		public String ideIdentification() {
			return "JDeveloper";
		}

		@Override
		public boolean hideRebelClasses() {
			return false;
		}

		@Override
		public void removeCacedData() {
			DebuggerSupport.__removeCachedData();
		}

		@Override
		protected boolean isIdeDebuggerLoggingEnabled() {
			// Debugger logging is off unless rebel.ide.debugger_logging is set true in RebelConf.
			return RebelConf.getBooleanOrDefault(LOGGING_ARGUMENT, false);
		}

		@Override
		protected Ide getIde() {
			return Ide.JDEVELOPER;
		}
	}
}
