package com.talnolio.jdi;

import com.sun.jdi.DoubleValue;

/**
 * Wrapper of a DoubleValue.
 */
public class JRDoubleValue extends JRPrimitiveValue implements DoubleValue {

  public JRDoubleValue(JRVirtualMachine virtualMachine, DoubleValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected DoubleValue underlying() {
    return (DoubleValue) super.underlying();
  }

  public double value() {
    return underlying().value();
  }

  public int compareTo(DoubleValue o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
