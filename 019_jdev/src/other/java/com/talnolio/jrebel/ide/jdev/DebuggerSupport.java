/*
 * Sets up the JDeveloper integration for the debugger wrapper layer. activate installs a
 * JDeveloper-specific Configuration, then uses reflection to swap the JDK's static virtual machine
 * manager for a JRWrapper-wrapped one, so later JDI users receive the wrapper. That
 * configuration's removeCacedData hook calls __removeCachedData, which reaches JDeveloper's active
 * debug VM by reflection. It clears that VM's three class caches and prunes breakpoint requests
 * already marked deleted. Reflection failures are logged and not rethrown.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DebuggerSupport {

  private static final Log log = Log.getInstance(DebuggerSupport.class);

  public static void activate() {
    // The configuration is set before the manager is wrapped, so it is already in place when the
    // wrapper is created.
    Configuration.setInstance(new JDeveloperDebuggerConfiguration());

    try {
      Class bootstrap = Class.forName("com.sun.jdi.Bootstrap");

      Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
      // Calling Bootstrap.virtualMachineManager() makes the JDK create its default manager before
      // the static field is read and replaced.
      bm.invoke(null);

      Class managerClass = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
      Method m = managerClass.getDeclaredMethod("virtualMachineManager");
      Object vmm = m.invoke(null);

      Field vmmField = managerClass.getDeclaredField("vmm");
      vmmField.setAccessible(true);
      // Any code that later asks the JDK for its manager gets the wrapper instead. If any
      // reflective step throws, the catch below logs it and the unwrapped manager stays in place.
      vmmField.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Called from the debugger configuration's removeCacedData
   */
  private static void __removeCachedData() {
    try {
      Class jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
      // Each call in this chain takes no arguments. A null debugger or debugging process causes a
      // NullPointerException, which the catch below logs.
      Object debugger = invoke(jdebuggerClass, "getInstance", null);
      Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
      Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);

      if (vm == null) {
        log.warn("JRebel __removeCachedData failed: vm is null");
        return;
      }

      // All three caches are cleared together, so the lookup by reference type, the class list and
      // the lookup by name stay consistent with each other.
      Field classesByReferenceTypeField = vm.getClass().getDeclaredField("classesByReferenceType");
      classesByReferenceTypeField.setAccessible(true);
      Map classesByReferenceType = (Map) classesByReferenceTypeField.get(vm);
      classesByReferenceType.clear();

      Field classesField = vm.getClass().getDeclaredField("classes");
      classesField.setAccessible(true);
      List classes = (List) classesField.get(vm);
      classes.clear();

      Field classesByNameField = vm.getClass().getDeclaredField("classesByName");
      classesByNameField.setAccessible(true);
      Map classesByName = (Map) classesByNameField.get(vm);
      classesByName.clear();

      removeDeletedBreakpointRequests(vm);
    } catch (Exception e) {
      log.error(e);
    }
  }

  private static void removeDeletedBreakpointRequests(Object debugVm) throws Exception {
    Field breakpointsField = debugVm.getClass().getDeclaredField("breakpoints");
    breakpointsField.setAccessible(true);

    // The field is looked up once, from the first breakpoint, and reused for the rest. With no
    // breakpoints it is never looked up.
    Field requestsField = null;

    Class eventReqImplClass = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
    Field deletedField = eventReqImplClass.getDeclaredField("deleted");
    deletedField.setAccessible(true);

    List<Object> bps = (List<Object>) breakpointsField.get(debugVm);
    for (Object bp : bps) {
      if (requestsField == null) {
        requestsField = findRequestsField(bp, "requests");
        requestsField.setAccessible(true);
      }

      List<Object> requests = (List<Object>) requestsField.get(bp);
      Iterator<Object> it = requests.iterator();
      while (it.hasNext()) {
        Object request = it.next();
        if (JRWrapper.isWrapped(request)) {
          // The deleted field belongs to the JDK's EventRequestImpl, so a wrapped request must be
          // unwrapped before the field can be read.
          request = JRWrapper.unwrap(request);
        }

        Boolean deleted = (Boolean) deletedField.get(request);
        if (deleted) {
          // Removing through the iterator avoids a ConcurrentModificationException while walking
          // the list.
          it.remove();
        }
      }
    }
  }

  /**
   * getDeclaredField only sees fields declared on that exact class. For a field declared on the
   * parent class, the first attempt fails and the second, on the superclass, succeeds.
   */
  private static Field findRequestsField(Object bp, String fieldName) {
    Class clazz = bp.getClass();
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
   * Only works for methods with no parameters. Pass null as o for static methods. setAccessible
   * lets it call non-public methods.
   */
  private static Object invoke(Class c, String name, Object o) throws Exception {
    Method m = c.getDeclaredMethod(name);
    m.setAccessible(true);
    return m.invoke(o);
  }

  private static class JDeveloperDebuggerConfiguration extends Configuration {

    public String ideIdentification() {
      return "JDeveloper";
    }

    public boolean pumpEvents() {
      return true;
    }

    public boolean hideRebelClasses() {
      return false;
    }

    public void removeCacedData() {
      DebuggerSupport.__removeCachedData();
    }

    @Override
    public LoggerFactory getLoggerFactory() {
      JDLoggerFactory factory = JDLoggerFactory.get();
      // When the "debugger.log" property is unset, get returns null and the default factory is
      // used.
      return factory != null ? factory : super.getLoggerFactory();
    }

    public File getUserHomeDir() {
      return JRebelCommon.getUserHomeDir();
    }

    public boolean preventSteppingToRebelCode() {
      // Defaults to true: stepping into rebel code is prevented unless
      // "rebel.ide.step_into_rebel_code" is set to true.
      return !JRebelConfiguration.getDefault().getBoolean("rebel.ide.step_into_rebel_code", false);
    }
  }
}
