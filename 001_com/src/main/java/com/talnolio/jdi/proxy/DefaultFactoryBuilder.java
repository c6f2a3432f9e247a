package com.talnolio.jdi.proxy;

import com.talnolio.jdi.util.log.Logger;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands the wrappers to the IDE as they are. Only where a wrapper replaces an object whose class the IDE's
 * code expects (the VirtualMachineManagerImpl singleton), the proxy is a generated subclass of that class
 * which forwards the wrapper's methods to the wrapper and the others to the original object.
 */
public class DefaultFactoryBuilder implements FactoryBuilder {

  private static final Logger log = Logger.getLogger("proxy");

  private static final Map<Class<?>, Class<?>> proxyClasses = new HashMap<Class<?>, Class<?>>();

  public Object proxy(Object wrapper, Object original) {
    if (original == null || original.getClass().isInstance(wrapper)) {
      return wrapper;
    }
    try {
      ProxyObject proxy = (ProxyObject) proxyClass(original.getClass()).getDeclaredConstructor().newInstance();
      proxy.setHandler(new Forwarder(wrapper, original));
      return proxy;
    } catch (Throwable e) {
      log.log("no proxy of " + original.getClass().getName() + " for " + wrapper.getClass().getName());
      log.error(e);
      return wrapper;
    }
  }

  public Object wrapperOf(Object o) {
    if (o instanceof ProxyObject && ((ProxyObject) o).getHandler() instanceof Forwarder) {
      return ((Forwarder) ((ProxyObject) o).getHandler()).wrapper;
    }
    return null;
  }

  private static synchronized Class<?> proxyClass(Class<?> type) {
    Class<?> c = proxyClasses.get(type);
    if (c == null) {
      ProxyFactory factory = new ProxyFactory();
      factory.setSuperclass(type);
      synchronized (ProxyFactory.class) {
        // public methods only: the proxy class is then defined beside javassist, not in the JDK's module
        boolean onlyPublic = ProxyFactory.onlyPublicMethods;
        ProxyFactory.onlyPublicMethods = true;
        try {
          c = factory.createClass();
        } finally {
          ProxyFactory.onlyPublicMethods = onlyPublic;
        }
      }
      proxyClasses.put(type, c);
    }
    return c;
  }

  private static class Forwarder implements MethodHandler {
    final Object wrapper;
    final Object original;

    Forwarder(Object wrapper, Object original) {
      this.wrapper = wrapper;
      this.original = original;
    }

    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
      Object target = wrapper;
      Method m;
      try {
        m = wrapper.getClass().getMethod(thisMethod.getName(), thisMethod.getParameterTypes());
      } catch (NoSuchMethodException e) {
        m = thisMethod;
        target = original;
      }
      try {
        m.setAccessible(true);
        return m.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
