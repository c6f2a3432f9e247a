package com.talnolio.jdi;

import com.sun.jdi.LongValue;

/**
 * Wrapper of a LongValue.
 */
public class JRLongValue extends JRPrimitiveValue implements LongValue {

  public JRLongValue(JRVirtualMachine virtualMachine, LongValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected LongValue underlying() {
    return (LongValue) super.underlying();
  }

  public long value() {
    return underlying().value();
  }

  public int compareTo(LongValue o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
