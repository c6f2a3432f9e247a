package com.talnolio.jdi;

import com.sun.jdi.ShortValue;

/**
 * Wrapper of a ShortValue.
 */
public class JRShortValue extends JRPrimitiveValue implements ShortValue {

  public JRShortValue(JRVirtualMachine virtualMachine, ShortValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ShortValue underlying() {
    return (ShortValue) super.underlying();
  }

  public short value() {
    return underlying().value();
  }

  public int compareTo(ShortValue o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
