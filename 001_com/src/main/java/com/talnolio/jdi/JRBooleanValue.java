package com.talnolio.jdi;

import com.sun.jdi.BooleanValue;

/**
 * Wrapper of a BooleanValue.
 */
public class JRBooleanValue extends JRPrimitiveValue implements BooleanValue {

  public JRBooleanValue(JRVirtualMachine virtualMachine, BooleanValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected BooleanValue underlying() {
    return (BooleanValue) super.underlying();
  }

  public boolean value() {
    return underlying().value();
  }
}
