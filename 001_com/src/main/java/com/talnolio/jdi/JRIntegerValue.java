package com.talnolio.jdi;

import com.sun.jdi.IntegerValue;

/**
 * Wrapper of a IntegerValue.
 */
public class JRIntegerValue extends JRPrimitiveValue implements IntegerValue {

  public JRIntegerValue(JRVirtualMachine virtualMachine, IntegerValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected IntegerValue underlying() {
    return (IntegerValue) super.underlying();
  }

  public int value() {
    return underlying().value();
  }

  public int compareTo(IntegerValue o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
