/*
 * Installs a JDeveloper-specific debugger configuration and swaps the JDK's shared JDI
 * VirtualMachineManager for a wrapped one, all through reflection. The configuration's
 * cache-removal hook reaches into JDeveloper's active debugging process. There it resets cached
 * per-class data on each class object the VM holds, and then drops breakpoint requests that are
 * already flagged as deleted. Errors in either path are logged and not rethrown.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

public class DebuggerSupport {
  private static final Log log = Log.getInstance(DebuggerSupport.class);
  private static final String DEBUG_JDI_CLASS_INFO_CLASS_NAME = "oracle.jdevimpl.debugger.jdi.DebugJDIClassInfo";

  /**
   * The configuration is set before the reflective steps, so it stays installed even when wrapping
   * the manager fails and the exception is only logged.
   */
  public static void activate() {
    Configuration.setInstance(new JDeveloperDebuggerConfiguration());
    try {
      final Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
      final Method bootstrapMethod = bootstrap.getDeclaredMethod("virtualMachineManager");
      // The public bootstrap call runs first so the shared manager exists before it is read back
      // from the implementation class and replaced.
      bootstrapMethod.invoke(null);
      final Class<?> vmmImplClass = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
      final Method vmmMethod = vmmImplClass.getDeclaredMethod("virtualMachineManager");
      final Object vmm = vmmMethod.invoke(null);
      // Replacing the static field means later lookups of the manager return the wrapper instead
      // of the raw instance.
      final Field vmmField = vmmImplClass.getDeclaredField("vmm");
      vmmField.setAccessible(true);
      vmmField.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Walks from the JDebugger singleton to the active debugging process and then to its VM. A null
   * VM only logs a warning. A null debugger or process throws and is caught by the handler below.
   */
  private static void __removeCachedData() {
    try {
      final Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
      final Object debugger = invoke(jdebuggerClass, "getInstance", null);
      final Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
      final Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);
      if (vm == null) {
        log.warn("JRebel __removeCachedData failed: vm is null");
        return;
      }
      // The VM keeps the same classes in three structures: a map by reference type, a list, and a
      // map by name. Each one is cleared, because any of them could otherwise serve stale data.
      final Field classesByReferenceTypeField = vm.getClass().getDeclaredField("classesByReferenceType");
      classesByReferenceTypeField.setAccessible(true);
      final Map classesByReferenceType = (Map)classesByReferenceTypeField.get(vm);
      clearCachedValues(classesByReferenceType.values());

      final Field classesField = vm.getClass().getDeclaredField("classes");
      classesField.setAccessible(true);
      final List classes = (List)classesField.get(vm);
      clearCachedValues(classes);

      final Field classesByNameField = vm.getClass().getDeclaredField("classesByName");
      classesByNameField.setAccessible(true);
      final Map classesByName = (Map)classesByNameField.get(vm);
      clearCachedValues(classesByName.values());
      removeDeletedBreakpointRequests(vm);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Returns before loading the JDeveloper class when there is nothing to clear. Elements may be
   * lists, which are opened one level deep, or class-info objects. Anything else is logged and
   * skipped.
   */
  private static void clearCachedValues(Collection jdiClasses) throws Exception {
    if (jdiClasses.isEmpty()) return;

    final Class<?> debugJDIClassInfoClass = Class.forName(DEBUG_JDI_CLASS_INFO_CLASS_NAME);
    final Method redefiningClass = debugJDIClassInfoClass.getDeclaredMethod("redefiningClass");
    redefiningClass.setAccessible(true);
          final Field annotationCount = debugJDIClassInfoClass.getDeclaredField("annotationCount");
    annotationCount.setAccessible(true);
    for (Object jdiClassesElement : jdiClasses) {
      if (jdiClassesElement instanceof List) {
        for (Object element : (List)jdiClassesElement) {
          clearDebugJDIClassInfoCache(redefiningClass, annotationCount, element);
        }
      } else if (debugJDIClassInfoClass.isInstance(jdiClassesElement)) {
        clearDebugJDIClassInfoCache(redefiningClass, annotationCount, jdiClassesElement);
      } else {
        log.warn("Unexpected type to attempt cache clearing on: {}", jdiClassesElement.getClass().getName());
      }
    }
  }

  /**
   * Calls redefiningClass on the element, then sets annotationCount to -1.
   */
  private static void clearDebugJDIClassInfoCache(Method redefiningClass, Field annotationCount, Object jdiClassesElement) throws IllegalAccessException, InvocationTargetException {
    redefiningClass.invoke(jdiClassesElement);
    annotationCount.setInt(jdiClassesElement, -1);
  }

  /**
   * The requests field is looked up once, on the first breakpoint, and reused for every later one.
   * An empty breakpoint list therefore skips the lookup entirely.
   */
  private static void removeDeletedBreakpointRequests(Object debugVm) throws Exception {
    final Field breakpointsField = debugVm.getClass().getDeclaredField("breakpoints");
    breakpointsField.setAccessible(true);
    Field requestsField = null;
    final Class<?> eventReqImplClass = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
    final Field deletedField = eventReqImplClass.getDeclaredField("deleted");
    deletedField.setAccessible(true);
    final List<Object> bps = (List<Object>)breakpointsField.get(debugVm);
    for (Object bp : bps) {
      if (requestsField == null) {
        requestsField = findRequestsField(bp, "requests");
        requestsField.setAccessible(true);
      }
      final List<Object> requests = (List<Object>)requestsField.get(bp);
      for (Iterator<Object> it = requests.iterator(); it.hasNext();) {
        Object request = it.next();
        // The deleted flag is declared on the JDK request class, so a wrapped request must be
        // unwrapped before the field can be read from it.
        if (JRWrapper.isWrapped(request)) {
          request = JRWrapper.unwrap(request);
        }
        final Boolean deleted = (Boolean)deletedField.get(request);
        if (deleted) {
          // Removing through the iterator avoids a ConcurrentModificationException while the list
          // is being walked.
          it.remove();
        }
      }
    }
  }

  /**
   * Searches the object's class and then each superclass for the named declared field. If no class
   * declares it, an IllegalArgumentException is thrown.
   */
  private static Field findRequestsField(Object bp, String fieldName) {
    for (Class<?> clazz = bp.getClass(); clazz != null;) {
      try {
        return clazz.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        clazz = clazz.getSuperclass();
      }
    }
    throw new IllegalArgumentException("No field on class " + bp.getClass() + " " + fieldName);
  }

  /**
   * Handles only no-argument declared methods; target is null for static methods such as
   * getInstance.
   */
  private static Object invoke(Class type, String name, Object target) throws Exception {
    final Method m = type.getDeclaredMethod(name);
    m.setAccessible(true);
    return m.invoke(target);
  }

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
      // Debugger logging is off unless the rebel.ide.debugger_logging setting is true.
      return RebelConf.getBooleanOrDefault(LOGGING_ARGUMENT, false);
    }

    @Override
    protected Ide getIde() {
      return Ide.JDEVELOPER;
    }
  }
}
