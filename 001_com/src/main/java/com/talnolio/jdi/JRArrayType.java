package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Type;

/**
 * Wrapper of an {@link ArrayType}.
 */
public class JRArrayType extends JRReferenceType implements ArrayType {

  public JRArrayType(JRVirtualMachine virtualMachine, ArrayType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ArrayType underlying() {
    return (ArrayType) super.underlying();
  }

  public ArrayReference newInstance(int length) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().newInstance(length));
  }

  public String componentSignature() {
    return underlying().componentSignature();
  }

  public String componentTypeName() {
    return underlying().componentTypeName();
  }

  public Type componentType() throws ClassNotLoadedException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().componentType());
  }
}
