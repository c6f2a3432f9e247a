package com.talnolio.jdi;

import com.sun.jdi.ByteValue;

/**
 * Wrapper of a ByteValue.
 */
public class JRByteValue extends JRPrimitiveValue implements ByteValue {

  public JRByteValue(JRVirtualMachine virtualMachine, ByteValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ByteValue underlying() {
    return (ByteValue) super.underlying();
  }

  public byte value() {
    return underlying().value();
  }

  public int compareTo(ByteValue o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }
}
