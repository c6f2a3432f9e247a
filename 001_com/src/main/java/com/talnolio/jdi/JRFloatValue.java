package com.talnolio.jdi;

import com.sun.jdi.FloatValue;

/**
 * Wrapper of a FloatValue.
 */
public class JRFloatValue extends JRPrimitiveValue implements FloatValue {

  public JRFloatValue(JRVirtualMachine virtualMachine, FloatValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected FloatValue underlying() {
    return (FloatValue) super.underlying();
  }

  public float value() {
    return underlying().value();
  }

  public int compareTo(FloatValue o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
