package com.talnolio.jdi.proxy;

import com.sun.jdi.VMMismatchException;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.log.Logger;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.bundled.javassist.util.proxy.Proxy;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import sun.reflect.ReflectionFactory;

/**
 * Proxies for IntelliJ's debugger over JetBrains' JDI (com.jetbrains.jdi), whose code casts the mirrors to its
 * implementation classes to call their *Async methods. The proxy of a wrapper is a generated subclass of the class of
 * the wrapped mirror. A call goes to the wrapper's registered specializer (a JrJb* class, made with the wrapper) if it
 * has the method, else to the wrapper, else to the wrapped mirror. Wrappers of other JDI implementations get the
 * proxies of {@link DefaultFactoryBuilder}.
 */
public class IntellijProxyFactory extends DefaultFactoryBuilder {

  private static final Logger log = Logger.getLogger("proxy");

  private static final Map<Class<?>, Class<?>> specializers = new HashMap<Class<?>, Class<?>>();
  private static final Map<Class<?>, Class<?>> proxyClasses = new HashMap<Class<?>, Class<?>>();
  private static volatile Consumer<VMMismatchException> vmMismatchHandler;

  public static synchronized void registerWrapperSpecializer(Class<?> wrapperClass, Class<?> specializerClass) {
    specializers.put(wrapperClass, specializerClass);
  }

  public static void registerVMMismatchHandler(Consumer<VMMismatchException> handler) {
    vmMismatchHandler = handler;
  }

  private static synchronized Class<?> specializerOf(Class<?> wrapperClass) {
    for (Class<?> c = wrapperClass; c != null; c = c.getSuperclass()) {
      if (specializers.containsKey(c)) {
        return specializers.get(c);
      }
    }
    return null;
  }

  @Override
  public Object proxy(Object wrapper, Object original) {
    Object target = original != null ? original : JRWrapper.unwrap(wrapper);
    Class<?> type = target == null || target == wrapper ? null : target.getClass();
    while (type != null && ProxyFactory.isProxyClass(type)) {
      type = type.getSuperclass();
    }
    if (type == null || !type.getName().startsWith("com.jetbrains.jdi.")) {
      return super.proxy(wrapper, original);
    }
    try {
      Object specializer = null;
      Class<?> specializerClass = specializerOf(wrapper.getClass());
      if (specializerClass != null) {
        specializer = specializerClass.getConstructors()[0].newInstance(wrapper);
      }
      // the JetBrains classes have no constructor to call: the proxy is made as deserialization makes objects
      Constructor<?> allocator = ReflectionFactory.getReflectionFactory()
          .newConstructorForSerialization(proxyClass(type, target.getClass()), Object.class.getDeclaredConstructor());
      ProxyObject proxy = (ProxyObject) allocator.newInstance();
      proxy.setHandler(new Specialized(specializer, wrapper, target));
      return proxy;
    } catch (Throwable e) {
      log.log("no proxy of " + type.getName() + " for " + wrapper.getClass().getName());
      log.error(e);
      return wrapper;
    }
  }

  @Override
  public Object wrapperOf(Object o) {
    if (o instanceof ProxyObject && ((ProxyObject) o).getHandler() instanceof Specialized) {
      return ((Specialized) ((ProxyObject) o).getHandler()).wrapper;
    }
    return super.wrapperOf(o);
  }

  /**
   * @param type        the JetBrains class of the mirror
   * @param targetClass the mirror's class, whose interfaces the proxy implements too
   */
  private static synchronized Class<?> proxyClass(Class<?> type, Class<?> targetClass) {
    Class<?> c = proxyClasses.get(targetClass);
    if (c == null) {
      List<Class<?>> interfaces = new ArrayList<Class<?>>();
      for (Class<?> i : targetClass.getInterfaces()) {
        if (i != ProxyObject.class && i != Proxy.class) {
          interfaces.add(i);
        }
      }
      ProxyFactory factory = new ProxyFactory();
      factory.setSuperclass(type);
      factory.setInterfaces(interfaces.toArray(new Class<?>[0]));
      c = factory.createClass();
      proxyClasses.put(targetClass, c);
    }
    return c;
  }

  private static class Specialized implements MethodHandler {
    final Object specializer;
    final Object wrapper;
    final Object original;

    Specialized(Object specializer, Object wrapper, Object original) {
      this.specializer = specializer;
      this.wrapper = wrapper;
      this.original = original;
    }

    private static Method find(Object o, Method m) {
      try {
        Method found = o.getClass().getMethod(m.getName(), m.getParameterTypes());
        return found.getDeclaringClass() == Object.class ? null : found;
      } catch (NoSuchMethodException e) {
        return null;
      }
    }

    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
      Object target = specializer;
      Method m = specializer == null ? null : find(specializer, thisMethod);
      if (m == null) {
        target = wrapper;
        m = find(wrapper, thisMethod);
      }
      if (m == null) {
        target = original;
        m = thisMethod;
      }
      try {
        m.setAccessible(true);
        return m.invoke(target, args);
      } catch (InvocationTargetException e) {
        Throwable t = e.getTargetException();
        Consumer<VMMismatchException> handler = vmMismatchHandler;
        if (t instanceof VMMismatchException && handler != null) {
          handler.accept((VMMismatchException) t);
        }
        throw t;
      }
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
