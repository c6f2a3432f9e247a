package com.talnolio.jdi.proxy;

/**
 * Builds the proxies that stand for the debugger wrapper's objects towards the IDE.
 */
public interface FactoryBuilder {

  /**
   * @param wrapper  a wrapper (JR object)
   * @param original the object the wrapper replaces, or null
   * @return the object to hand to the IDE in place of the wrapper
   */
  Object proxy(Object wrapper, Object original);

  /**
   * @return the wrapper behind a proxy made by this builder, or null when o is no such proxy
   */
  Object wrapperOf(Object o);
}
