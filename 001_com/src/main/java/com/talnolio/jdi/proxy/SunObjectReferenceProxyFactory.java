package com.talnolio.jdi.proxy;

import com.sun.jdi.Value;
import com.talnolio.jdi.JRWrapper;

/**
 * Prepares values for the JDK's JDI implementation (com.sun.tools.jdi), which accepts only its own mirrors:
 * a wrapped value is handed on as the mirror it wraps.
 */
public class SunObjectReferenceProxyFactory {

  public static <T extends Value> T wrap(T value) {
    return JRWrapper.unwrap(value);
  }
}
