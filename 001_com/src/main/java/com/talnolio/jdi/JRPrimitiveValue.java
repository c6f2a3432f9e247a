package com.talnolio.jdi;

import com.sun.jdi.PrimitiveValue;

/**
 * Base of the primitive value wrappers: the conversions of {@link PrimitiveValue}.
 */
public abstract class JRPrimitiveValue extends JRValue implements PrimitiveValue {

  public JRPrimitiveValue(JRVirtualMachine virtualMachine, PrimitiveValue underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected PrimitiveValue underlying() {
    return (PrimitiveValue) super.underlying();
  }

  public boolean booleanValue() {
    return underlying().booleanValue();
  }

  public byte byteValue() {
    return underlying().byteValue();
  }

  public char charValue() {
    return underlying().charValue();
  }

  public double doubleValue() {
    return underlying().doubleValue();
  }

  public float floatValue() {
    return underlying().floatValue();
  }

  public int intValue() {
    return underlying().intValue();
  }

  public long longValue() {
    return underlying().longValue();
  }

  public short shortValue() {
    return underlying().shortValue();
  }
}
