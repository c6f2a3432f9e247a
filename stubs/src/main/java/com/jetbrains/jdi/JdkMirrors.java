/*
 * Part of the stand-in for JetBrains' JDI (com.jetbrains.jdi: IntelliJ's own JDI, which adds *Async methods; no public
 * registry serves it). The stand-in hands the work on to the JDK's JDI: each object of the JDK's JDI is shown as an
 * instance of a generated subclass of the stand-in's class for its kind (ClassTypeImpl, MethodImpl, ...; Object for the
 * others) that passes the JDI calls on to the JDK's object and shows the objects they return in the same way.
 * Members that only the JDK's implementation has are reached through --add-opens jdk.jdi/com.sun.tools.jdi.
 */
package com.jetbrains.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Mirror;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.InvalidRequestStateException;
import com.sun.jdi.request.VMDeathRequest;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;

final class JdkMirrors implements MethodHandler {

  private static final Class<?>[][] KINDS = {
      {ArrayReference.class, ArrayReferenceImpl.class}, {ObjectReference.class, ObjectReferenceImpl.class},
      {ClassType.class, ClassTypeImpl.class}, {InterfaceType.class, InterfaceTypeImpl.class},
      {ReferenceType.class, ReferenceTypeImpl.class}, {com.sun.jdi.Method.class, MethodImpl.class},
      {EventRequestManager.class, EventRequestManagerImpl.class},
      {VMDeathRequest.class, EventRequestManagerImpl.EventRequestImpl.class},
      {EventRequest.class, EventRequestManagerImpl.ThreadVisibleEventRequestImpl.class},
      {VirtualMachineManager.class, VirtualMachineManagerImpl.class}};

  private static final Map<List<Class<?>>, Class<?>> classes = new HashMap<List<Class<?>>, Class<?>>();
  private static final Map<Object, WeakReference<Object>> shown = new WeakHashMap<Object, WeakReference<Object>>();

  private final Object jdk;

  private JdkMirrors(Object jdk) {
    this.jdk = jdk;
  }

  static <T> CompletableFuture<T> async(Callable<T> call) {
    try {
      return CompletableFuture.completedFuture(call.call());
    } catch (Exception e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  /** @return the stand-in's object for an object of the JDK's JDI (lists and maps of them too) */
  static Object show(Object o) {
    if (o instanceof List && !(o instanceof Mirror)) {
      List<Object> list = new ArrayList<Object>();
      for (Object e : (List<?>) o) {
        list.add(show(e));
      }
      return list;
    }
    if (o instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<Object, Object>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        map.put(show(e.getKey()), show(e.getValue()));
      }
      return map;
    }
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass()) {
      jdiInterfaces(c, interfaces);
    }
    if (interfaces.isEmpty() || jdkOf(o) != o) {
      return o;
    }
    synchronized (shown) {
      WeakReference<Object> ref = shown.get(o);
      Object s = ref == null ? null : ref.get();
      if (s == null) {
        s = create(o, interfaces);
        shown.put(o, new WeakReference<Object>(s));
      }
      return s;
    }
  }

  private static void jdiInterfaces(Class<?> c, Set<Class<?>> result) {
    for (Class<?> i : c.getInterfaces()) {
      if (i.getName().startsWith("com.sun.jdi.")) {
        result.add(i);
      }
      jdiInterfaces(i, result);
    }
  }

  private static Object create(Object jdk, Set<Class<?>> interfaces) {
    Class<?> superclass = Object.class;
    for (Class<?>[] kind : KINDS) {
      if (kind[0].isInstance(jdk)) {
        superclass = kind[1];
        break;
      }
    }
    List<Class<?>> key = new ArrayList<Class<?>>(interfaces);
    key.add(0, superclass);
    try {
      Class<?> c;
      synchronized (classes) {
        c = classes.get(key);
        if (c == null) {
          ProxyFactory factory = new ProxyFactory();
          factory.setSuperclass(superclass);
          factory.setInterfaces(interfaces.toArray(new Class<?>[0]));
          c = factory.createClass();
          classes.put(key, c);
        }
      }
      ProxyObject p = (ProxyObject) c.getDeclaredConstructor().newInstance();
      p.setHandler(new JdkMirrors(jdk));
      return p;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** @return the JDK's object behind a stand-in's object (lists and maps too), or o */
  static Object jdkOf(Object o) {
    if (o instanceof ProxyObject && ((ProxyObject) o).getHandler() instanceof JdkMirrors) {
      return ((JdkMirrors) ((ProxyObject) o).getHandler()).jdk;
    }
    if (o instanceof List && !(o instanceof Mirror)) {
      List<Object> list = new ArrayList<Object>();
      for (Object e : (List<?>) o) {
        list.add(jdkOf(e));
      }
      return list;
    }
    if (o instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<Object, Object>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        map.put(jdkOf(e.getKey()), jdkOf(e.getValue()));
      }
      return map;
    }
    return o;
  }

  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
    if (proceed != null && thisMethod.getDeclaringClass() != Object.class) {
      return proceed.invoke(self, args);
    }
    Object[] jdkArgs = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      jdkArgs[i] = jdkOf(args[i]);
    }
    // an event set (a collection of the JDK's events): its collection's calls go to the list of its events, shown
    if (jdk instanceof EventSet && !thisMethod.getDeclaringClass().getName().startsWith("com.sun.jdi.")
        && thisMethod.getDeclaringClass() != Object.class) {
      return List.class.getMethod(thisMethod.getName(), thisMethod.getParameterTypes())
          .invoke(show(new ArrayList<Object>((EventSet) jdk)), jdkArgs);
    }
    try {
      return show(target(thisMethod).invoke(jdk, jdkArgs));
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private Method target(Method m) throws NoSuchMethodException {
    if (m.getDeclaringClass().isInterface() || m.getDeclaringClass() == Object.class) {
      return m;
    }
    // declared by the stand-in: the JDI interface or the JDK's implementation that has it
    for (Class<?> c = jdk.getClass(); c != null; c = c.getSuperclass()) {
      for (Class<?> i : c.getInterfaces()) {
        try {
          return i.getMethod(m.getName(), m.getParameterTypes());
        } catch (NoSuchMethodException e) {
          // next
        }
      }
      try {
        Method declared = c.getDeclaredMethod(m.getName(), m.getParameterTypes());
        declared.setAccessible(true);
        return declared;
      } catch (NoSuchMethodException e) {
        // next
      }
    }
    throw new NoSuchMethodException(m.toString());
  }

  /** Takes the thread filter off a disabled request of the JDK's JDI (which can only add them). */
  static void removeThreadFilter(EventRequest request, ThreadReference thread) throws ReflectiveOperationException {
    EventRequest jdkRequest = (EventRequest) jdkOf(request);
    if (jdkRequest.isEnabled()) {
      throw new InvalidRequestStateException("enabled");
    }
    for (Iterator<?> it = ((List<?>) field(jdkRequest, "filters")).iterator(); it.hasNext(); ) {
      Object modifier = field(it.next(), "aModifierCommon");
      if (modifier.getClass().getSimpleName().equals("ThreadOnly") && field(modifier, "thread").equals(jdkOf(thread))) {
        it.remove();
      }
    }
  }

  private static Object field(Object o, String name) throws ReflectiveOperationException {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }
}
