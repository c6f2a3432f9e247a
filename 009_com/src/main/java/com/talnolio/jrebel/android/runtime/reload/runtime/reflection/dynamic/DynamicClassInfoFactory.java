/*
 * Builds a RuntimeClassInfo for a java.lang.reflect.Proxy class by walking its interfaces
 * breadth-first and gathering method wrappers whose declaring class is set to the proxy class.
 * Interfaces the registry knows give their registered public methods and queue their
 * super-interfaces. Other interfaces give their reflected public methods, which already include
 * inherited ones, so their super-interfaces are not queued. Wrappers are keyed by name plus
 * argument types, so a later wrapper with the same signature replaces an earlier one. The proxy's
 * own equals, hashCode and toString are added last, and a single public InvocationHandler
 * constructor is recorded.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.ConstructorWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.ReflectionInfo;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionMethodHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicClassInfoFactory {

  private static final Logger log = LoggerFactory.getLogger(DynamicClassInfoFactory.class);

  /**
   * The version is passed through unchanged into the returned RuntimeClassInfo.
   */
  public static RuntimeClassInfo newInfo(final Class<? extends Proxy> proxyClass, final ClassInfoRegistryClient classInfoRegistry, int version) {
    log.debug("Creating info for {}", proxyClass);

    final List<String> interfaceNames = new ArrayList<String>();
    final ReflectionInfo reflectionInfo = new ReflectionInfo();
    // An interface is marked only after it has been processed, and the set is consulted only when
    // queuing super-interfaces.
    final Set<Class> visited = new HashSet<Class>();
    // The queue is seeded with the proxy's direct interfaces, in the order getInterfaces returns
    // them.
    final Queue<Class> queue = new LinkedList<Class>(Arrays.asList(proxyClass.getInterfaces()));
    // LinkedHashMap keeps the order in which keys were first inserted; putting an existing key
    // replaces the wrapper but keeps its slot.
    final Map<String, MethodWrapper> wrappers = new LinkedHashMap<String, MethodWrapper>();

    Class iface;
    while ((iface = queue.poll()) != null) {
      // Every interface taken from the queue is recorded, so super-interfaces reached through the
      // registry appear here as well as direct ones.
      interfaceNames.add(iface.getName());
      final List<MethodWrapper> proxyMethodWrappers;

      final RuntimeClassInfo ifaceInfo = classInfoRegistry.getClassInfo(iface);
      if (ifaceInfo != null) {
        // The registry's declared methods are filtered by extractPublicMethods, then copied with
        // the proxy class as declaring class; each copy keeps its original flag.
        proxyMethodWrappers = MethodWrapperFactory.createMethodWrapper(proxyClass, ReflectionMethodHelper.extractPublicMethods(ifaceInfo.reflectionInfo.getDeclaredMethods()));

        for (final Class superIface : iface.getInterfaces()) {
          if (!visited.contains(superIface)) {
            queue.add(superIface);
          }
        }
      }
      else {
        // Wrappers built from reflection are always marked original.
        proxyMethodWrappers = MethodWrapperFactory.createPublicMethodWrappers(iface);
      }

      for (final MethodWrapper proxyMethodWrapper : proxyMethodWrappers) {
        // Example key: a method named run with no arguments gives "run[]", and one taking a String
        // gives "run[java.lang.String]".
        wrappers.put(proxyMethodWrapper.getName() + Arrays.toString(proxyMethodWrapper.getArgumentTypes()), proxyMethodWrapper);
      }

      visited.add(iface);
    }

    try {
      // getDeclaredMethod throws if the proxy class does not declare one of these; the exception
      // is rethrown unchecked.
      final Method methods[] = {
        proxyClass.getDeclaredMethod("equals", Object.class),
        proxyClass.getDeclaredMethod("hashCode"),
        proxyClass.getDeclaredMethod("toString"),
      };

      // Added after the interface methods, so they replace any interface wrapper with the same
      // key.
      for (final MethodWrapper methodWrapper : MethodWrapperFactory.createMethodWrappers(proxyClass, methods)) {
        wrappers.put(methodWrapper.getName() + Arrays.toString(methodWrapper.getArgumentTypes()), methodWrapper);
      }
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    // Matches the Proxy-style constructor that takes a single InvocationHandler.
    ConstructorWrapper constructor = new ConstructorWrapper(
      new String[]{"java.lang.reflect.InvocationHandler"},
      new String[0],
      true,
      Modifier.PUBLIC,
      "(Ljava/lang/reflect/InvocationHandler;)V",
      proxyClass.getName(),
      null, null);


    reflectionInfo.getDeclaredConstructors().add(constructor);
    reflectionInfo.getDeclaredMethods().addAll(wrappers.values());

    return new RuntimeClassInfo(
            proxyClass.getClassLoader(),
            proxyClass.getModifiers(),
            proxyClass.getName(),
            version,
            false,
            false,
            false,
            reflectionInfo,
            proxyClass.getSuperclass().getName(),
            interfaceNames.toArray(new String[interfaceNames.size()]),
            null, null, null);
  }
}
