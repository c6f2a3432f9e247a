package com.talnolio.jdi;

import com.sun.jdi.CharValue;

/**
 * Wrapper of a CharValue.
 */
public class JRCharValue extends JRPrimitiveValue implements CharValue {

  public JRCharValue(JRVirtualMachine virtualMachine, CharValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected CharValue underlying() {
    return (CharValue) super.underlying();
  }

  public char value() {
    return underlying().value();
  }

  public int compareTo(CharValue o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
