package org.zeroturnaround.javarebel.spring;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps a class path root that Spring found for a path, keeping the path it was asked for (for the ORM scanning of
 * persistence units); all calls go to the resource.
 */
public class ResourceWrapper implements InvocationHandler {

  private final Object resource;
  private final String path;

  private ResourceWrapper(Object resource, String path) {
    this.resource = resource;
    this.path = path;
  }

  public static Object wrap(Class<?> resourceInterface, Object resource, ClassLoader cl, String path) {
    if (resource == null || path == null) return resource;
    return Proxy.newProxyInstance(resourceInterface.getClassLoader(), new Class<?>[] { resourceInterface },
        new ResourceWrapper(resource, path));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if ("equals".equals(method.getName()) && args.length == 1 && args[0] != null && Proxy.isProxyClass(args[0].getClass())
        && Proxy.getInvocationHandler(args[0]) instanceof ResourceWrapper) {
      return resource.equals(((ResourceWrapper) Proxy.getInvocationHandler(args[0])).resource);
    }
    try {
      Object result = method.invoke(resource, args);
      return "getDescription".equals(method.getName()) ? result + " for " + path : result;
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
