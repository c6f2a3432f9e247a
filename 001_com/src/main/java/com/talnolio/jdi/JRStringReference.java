package com.talnolio.jdi;

import com.sun.jdi.StringReference;

/**
 * Wrapper of a {@link StringReference}.
 */
public class JRStringReference extends JRObjectReference implements StringReference {

  public JRStringReference(JRVirtualMachine virtualMachine, StringReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected StringReference underlying() {
    return (StringReference) super.underlying();
  }

  public String value() {
    return underlying().value();
  }
}
