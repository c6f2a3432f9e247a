/*
 * Sets up JRebel debugger support for JDeveloper by installing a debugger configuration and then
 * swapping the JDI virtual machine manager singleton for a wrapped one through reflection. The
 * configuration's cache hook calls back into this class, which follows JDeveloper's active
 * debugging process to its VM, resets cached per-class data and drops deleted breakpoint requests.
 * Everything goes through private fields and methods of JDI and JDeveloper classes, and each
 * failure is logged rather than thrown.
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

    /**
     * The configuration is set first, so it stays in place even if the reflective wrapping below
     * fails.
     */
    public static void activate() {
        // configuration
        Configuration.setInstance(new JDeveloperDebuggerConfiguration());

        try {
            // make sure the JDI bootstrap is initialized
            Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
            Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
            // Calling the static Bootstrap.virtualMachineManager first makes sure the manager is
            // created, so the private static vmm field read below holds an instance to wrap.
            bm.invoke(null);

            // wrap vmm
            Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
            Method m = c.getDeclaredMethod("virtualMachineManager");
            Object vmm = m.invoke(null);
            Field f = c.getDeclaredField("vmm");
            f.setAccessible(true);
            // The target is null because vmm is static; later callers of virtualMachineManager get
            // the wrapped manager.
            f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
        } catch (Exception e) {
            log.error(e);
        }

    }

    /**
     * The lookup chain is JDebugger.getInstance, then the active debugging process, then its VM;
     * if the debugger or process is null, the next getClass call throws and the catch block logs
     * it.
     */
    private static void __removeCachedData() {
        try {
            // get currently active jdi VM
            final Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
            final Object debugger = invoke(jdebuggerClass, "getInstance", null);
            final Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
            final Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);
            if (vm == null) {
                log.warn("JRebel __removeCachedData failed: vm is null");
                return;
            }

            // clear cached data
            final Field f = vm.getClass().getDeclaredField("classesByReferenceType");
            f.setAccessible(true);
            // Only the map's values are reset; its keys and entries are left as they are.
            final Map m = (Map) f.get(vm);
            clearCachedValues(m.values());

            // clear cached data
            final Field f2 = vm.getClass().getDeclaredField("classes");
            f2.setAccessible(true);
            final List l = (List) f2.get(vm);
            clearCachedValues(l);

            // clear cached data
            final Field f3 = vm.getClass().getDeclaredField("classesByName");
            f3.setAccessible(true);
            final Map m2 = (Map) f3.get(vm);
            clearCachedValues(m2.values());

            // remove deleted breakpoints from list
            removeDeletedBreakpointRequests(vm);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * The reflective lookups use the class of the first element, so every element must share that
     * class; an empty collection returns early because there is no element to take it from.
     */
    private static void clearCachedValues(Collection jdiClasses) throws Exception {
        if (jdiClasses.isEmpty()) {
            return;
        }

        // prepare reflection
        Class<?> debugJDIClassInfo = jdiClasses.iterator().next().getClass();
        Method redefiningClass = debugJDIClassInfo.getDeclaredMethod("redefiningClass");
        redefiningClass.setAccessible(true);
        Field annotationCount = debugJDIClassInfo.getDeclaredField("annotationCount");
        annotationCount.setAccessible(true);

        // clear internal cache
        for (final Object clazz: jdiClasses) {
            redefiningClass.invoke(clazz);
            // Each class entry gets redefiningClass invoked and then annotationCount set to -1, in
            // that order.
            annotationCount.setInt(clazz, -1);
        }
    }

    /**
     * Removes the breakpoint requests that are already marked as deleted
     * from the breakpoints of the given debugger VM.
     */
    private static void removeDeletedBreakpointRequests(Object debugVm) throws Exception {
        // VM.breakpoints
        Field breakpointsField = debugVm.getClass().getDeclaredField("breakpoints");
        breakpointsField.setAccessible(true);
        // The requests field is resolved lazily from the first breakpoint and reused for the rest,
        // so an empty breakpoint list never looks it up.
        Field requestsField = null;
        Class<?> eventReqImplClass = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
        Field deletedField = eventReqImplClass.getDeclaredField("deleted");
        deletedField.setAccessible(true);

        // go through the breakpoints of this VM and drop their deleted requests
        List<Object> bps = (List<Object>) breakpointsField.get(debugVm);
        for (Object bp: bps) {
            if (requestsField == null) {
                requestsField = findRequestsField(bp, "requests");
                requestsField.setAccessible(true);
            }
            List<Object> requests = (List) requestsField.get(bp);
            Iterator<Object> it = requests.iterator();
            while (it.hasNext()) {
                Object request = it.next();
                // The deleted field belongs to EventRequestImpl, so a wrapped request is unwrapped
                // before reading it.
                if (JRWrapper.isWrapped(request))
                    request = JRWrapper.unwrap(request);

                Boolean deleted = (Boolean)deletedField.get(request);
                // Removing through the iterator lets the list shrink while it is being walked
                // without a ConcurrentModificationException.
                if (deleted)
                    it.remove();
            }
        }
    }

    /**
     * The field may be declared on a superclass, so the search climbs the hierarchy until
     * getSuperclass returns null and then throws IllegalArgumentException.
     */
    private static Field findRequestsField(Object bp, String fieldName) {
        // walk up the class hierarchy until the field is found
        Class<?> clazz = bp.getClass();
        while (clazz != null) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new IllegalArgumentException("No field on class " + bp.getClass() + " " + fieldName);
    }

    /**
     * Only no-argument methods declared on c itself are found; pass null as o for static methods
     * such as getInstance.
     */
    private static Object invoke(Class c, String name, Object o) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /**
     * Reports JDeveloper as the IDE, pumps events, keeps rebel classes visible, and enables
     * debugger logging only when the rebel.ide.debugger_logging setting is true, false by default.
     */
    private static class JDeveloperDebuggerConfiguration extends AbstractDebuggerConfiguration {
        private static final String LOGGING_ARGUMENT = "rebel.ide.debugger_logging";

        @Override
        public String ideIdentification() {
            return "JDeveloper";
        }

        @Override
        public boolean pumpEvents() {
            return true;
        }

        @Override
        public boolean hideRebelClasses(){
            // rebel classes stay visible to the debugger
            return false;
        }

        @Override
        public void removeCacedData() {
            DebuggerSupport.__removeCachedData();
        }

        @Override
        protected boolean isIdeDebuggerLoggingEnabled() {
            return RebelConf.getBooleanOrDefault(LOGGING_ARGUMENT, false);
        }

        @Override
        protected Ide getIde() {
            return Ide.JDEVELOPER;
        }
    }
}
