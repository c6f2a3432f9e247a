/*
 * Hooks the JDeveloper debugger into the JDI wrapping layer from com.talnolio.jdi. activate
 * installs an IDE-specific Configuration, then replaces the static vmm singleton of the JDI
 * implementation with the manager returned by JRWrapper. Only code that fetches the manager after
 * activate sees the wrapper, since references obtained earlier still point at the unwrapped
 * instance. The nested configuration answers the wrapper's questions with fixed values. Its
 * removeCacedData callback runs a reflective routine that empties the class caches of the active
 * debugging session's VM. Any reflection failure in either path is logged and swallowed.
 */
package com.talnolio.jrebel.debugger;

import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jrebel.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class DebuggerSupport {
    public static void activate() {
        Configuration.setInstance(new JDeveloperDebuggerCongiguration());
        
        // replace the actual VMM singleton instance with a wrapped one via reflection
        try {
            // The Bootstrap call makes the platform create its manager first, so the accessor
            // below returns a real instance, which is then wrapped and written back into the
            // private static vmm field.
            Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
            Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
            bm.invoke(null);
            
            Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
            Method m = c.getDeclaredMethod("virtualMachineManager");
            Object vmm = m.invoke(null);
    
            Field f = c.getDeclaredField("vmm");
            f.setAccessible(true);
            f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
        } catch (Exception e) {
            Logger.error(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void __removeCacedData() {
        // clears the debugger VM's internal class caches via reflection
        try {
            // The chain goes from the JDebugger singleton to the active debugging process and then
            // to its VM. If no session is active, a null along the chain throws, and the catch
            // below logs the exception.
            Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
            Object debugger = invoke(jdebuggerClass, "getInstance", null);
            Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
            Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);
            // All three private caches on the VM object are emptied, so they start empty together.
            Field f = vm.getClass().getDeclaredField("classesByReferenceType");
            f.setAccessible(true);
            Map m = (Map) f.get(vm);
            m.clear();
            Field f2 = vm.getClass().getDeclaredField("classes");
            f2.setAccessible(true);
            List l = (List) f2.get(vm);
            l.clear();
            Field f3 = vm.getClass().getDeclaredField("classesByName");
            f3.setAccessible(true);
            Map m2 = (Map) f3.get(vm);
            m2.clear();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static Object invoke(Class c, String name, Object o) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
    
    /**
     * removeCacedData is the wrapper's hook into the outer class's cache clearing.
     */
    private static class JDeveloperDebuggerCongiguration extends Configuration {
        public JDeveloperDebuggerCongiguration() {}
        
        @Override
        public String ideIdentification() {
            return "JDeveloper 11.1.2.0 or newer";
        }

        @Override
        public boolean mustResumeDebuggerThread() {
            return true;
        }

        @Override
        public boolean pumpEvents() {
            return true;
        }
        
        @Override
        public boolean hideRebelClasses() {
            return false;
        }
        
        @Override
        public void removeCacedData() {
            __removeCacedData();
        }
    }
}
