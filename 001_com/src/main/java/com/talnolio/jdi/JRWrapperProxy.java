package com.talnolio.jdi;

import com.talnolio.jdi.util.Configuration;

/**
 * Puts the wrappers behind the proxies of the configured {@link com.talnolio.jdi.proxy.FactoryBuilder}
 * and takes them out again.
 */
public class JRWrapperProxy {

  /**
   * @return the wrapper as the IDE shall see it
   */
  public static <T> T p(T o) {
    return p(o, null);
  }

  /**
   * @param original the object that the wrapper replaces; where it can, the proxy is an instance of its class too
   */
  @SuppressWarnings("unchecked")
  public static <T> T p(T o, Object original) {
    if (o == null) {
      return null;
    }
    return (T) Configuration.getInstance().getWrapperProxyBuilder().proxy(o, original);
  }

  /**
   * @return the wrapper behind a proxy, or o itself
   */
  @SuppressWarnings("unchecked")
  public static <T> T up(T o) {
    if (o == null) {
      return null;
    }
    Object w = Configuration.getInstance().getWrapperProxyBuilder().wrapperOf(o);
    return w != null ? (T) w : o;
  }

  public static boolean isWrappedProxy(Object o) {
    return o != null && Configuration.getInstance().getWrapperProxyBuilder().wrapperOf(o) != null;
  }
}
