/*
 * Hooks JRebel into the JDeveloper debugger by reflection on private members. activate installs a
 * JDeveloper debugger configuration and replaces the JDI VirtualMachineManager singleton with a
 * wrapped one. When that configuration's removeCacedData callback runs, the VM object of the
 * active debugging process has its cached class info reset and its deleted breakpoint requests
 * pruned. Exceptions from these reflective steps are logged rather than thrown.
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
    // The configuration is set before any reflection, so it stays installed even if wrapping the
    // manager fails.
    Configuration.setInstance(new JDeveloperDebuggerConfiguration());
    try {
      // startup JPDA VirtualMachineManager
      Class<?> bootstrapClass = Class.forName("com.sun.jdi.Bootstrap");
      Method bootstrapMethod = bootstrapClass.getDeclaredMethod("virtualMachineManager");
      // Calling Bootstrap first makes the JDI implementation create its manager, so the static vmm
      // field read below is already set when it is replaced.
      bootstrapMethod.invoke(null);

      // wrap JPDA VirtualMachineManager
      Class<?> virtualMachineManagerImplClass = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
      Method virtualMachineManagerMethod = virtualMachineManagerImplClass.getDeclaredMethod("virtualMachineManager");
      Object vmm = virtualMachineManagerMethod.invoke(null);
      Field vmmField = virtualMachineManagerImplClass.getDeclaredField("vmm");
      vmmField.setAccessible(true);
      // The field is static, hence the null target; every later lookup of the manager returns the
      // wrapper.
      vmmField.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
    } catch (Exception e) {
      log.error(e);
    }
  }

  private static void __removeCachedData() {
    try {
      Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
      Object debugger = invoke(jdebuggerClass, "getInstance", null);
      Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
      Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);

      // Only a null VM is handled here; a null debugger or debugging process fails with an
      // exception that the catch below logs.
      if (vm == null) {
        log.warn("JRebel __removeCachedData failed: vm is null");
        return;
      }

      /*
       * Clear cached class info held in:
       * 
       * classesByReferenceType, classes, classesByName
       */

      Field classesByReferenceTypeField = vm.getClass().getDeclaredField("classesByReferenceType");
      classesByReferenceTypeField.setAccessible(true);
      Map classesByReferenceType = (Map)classesByReferenceTypeField.get(vm);
      // All three caches hold the same class info objects and are reset the same way, the maps
      // through their values.
      clearCachedValues(classesByReferenceType.values());

      Field classesField = vm.getClass().getDeclaredField("classes");
      classesField.setAccessible(true);
      List classes = (List)classesField.get(vm);
      clearCachedValues(classes);

      Field classesByNameField = vm.getClass().getDeclaredField("classesByName");
      classesByNameField.setAccessible(true);
      Map classesByName = (Map) classesByNameField.get(vm);
      clearCachedValues(classesByName.values());
      
      /*
       * Remove breakpoint requests that are marked as deleted
       */
      removeDeletedBreakpointRequests(vm);

    } catch (Exception e) {
      log.error(e);
    }
  }

  private static void clearCachedValues(Collection jdiClasses) throws Exception {
    // An empty collection returns early because the member lookup below needs the first element's
    // class.
    if (jdiClasses.isEmpty()) {
      return;
    }
    // Every element is assumed to share the first element's class, and getDeclaredMethod finds
    // only members declared on that exact class, not inherited ones.
    Class<?> debugJDIClassInfo = jdiClasses.iterator().next().getClass();
    // reset cached state for all classes
    Method redefiningClass = debugJDIClassInfo.getDeclaredMethod("redefiningClass");
    redefiningClass.setAccessible(true);
    Field annotationCount = debugJDIClassInfo.getDeclaredField("annotationCount");
    annotationCount.setAccessible(true);
    // An exception on any entry stops the loop, leaving later entries unreset.
    for (Object clazz : jdiClasses) {
      redefiningClass.invoke(clazz);
      annotationCount.setInt(clazz, -1);
    }
  }
  
  private static void removeDeletedBreakpointRequests(Object debugVm) throws Exception {
    Field breakpointsField = debugVm.getClass().getDeclaredField("breakpoints");
    breakpointsField.setAccessible(true);
    // Resolved lazily from the first breakpoint and reused for the rest, so all breakpoints are
    // assumed to share that field; it stays null for an empty list.
    Field requestsField = null;
    Class<?> eventReqImplClass = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
    Field deletedField = eventReqImplClass.getDeclaredField("deleted");
    deletedField.setAccessible(true);
    List<Object> bps = (List) breakpointsField.get(debugVm);
    for (Object bp : bps) {
      if (requestsField == null) {
        requestsField = findRequestsField(bp, "requests");
        requestsField.setAccessible(true);
      }
      List<Object> requests = (List) requestsField.get(bp);
      Iterator<Object> it = requests.iterator();
      while (it.hasNext()) {
        Object request = it.next();
        // The deleted field belongs to EventRequestImpl, so a wrapper must be unwrapped before
        // reading it.
        if (JRWrapper.isWrapped(request)) {
          request = JRWrapper.unwrap(request);
        }
        Boolean deleted = (Boolean) deletedField.get(request);
        if (deleted) {
          // Removing through the iterator avoids a ConcurrentModificationException on the list
          // being walked.
          it.remove();
        }
      }
    }
  }
  
  /**
   * getDeclaredField sees only a class's own fields, so the search climbs superclasses; a field
   * declared in a parent fails on the first lookup and succeeds on the next.
   */
  private static Field findRequestsField(Object bp, String fieldName) {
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
   * Only no-argument methods declared directly on clazz are found; a null target works for static
   * methods such as getInstance.
   */
  private static Object invoke(Class clazz, String name, Object target) throws Exception {
    Method method = clazz.getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(target);
  }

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
