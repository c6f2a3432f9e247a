/*
 * Thread reference wrapper that looks up isVirtual by name on the wrapped JDI object's class at
 * run time and invokes it through reflection.
 */
package com.talnolio.jdi;

import com.sun.jdi.ThreadReference;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Method;

public class JRThreadReference21 extends JRThreadReference implements ThreadReference {
  private static final Logger log = Logger.getLogger("tr21");

  public JRThreadReference21(JRVirtualMachine virtualMachine, ThreadReference underlying) {
    super(virtualMachine, underlying);
  }

  public boolean isVirtual() {
    try {
      Method m = underlying().getClass().getMethod("isVirtual");
      // Setting accessibility lets the call go through even when the implementing class is not
      // public; if this step throws, the catch below handles it.
      m.setAccessible(true);
      Object o = m.invoke(underlying());

      if (o instanceof Boolean) {
        return (boolean)o;
      }
    } catch (Throwable e) {
      if (log.isEnabled()) {
        log.error(e);
      }
    }

    // Reached after any failure or a non-Boolean result, so callers never receive a guessed value.
    throw new IllegalStateException("JRebel failed to get ThreadReference.isVirtual() value");
  }
}
