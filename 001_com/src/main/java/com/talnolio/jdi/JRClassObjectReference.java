package com.talnolio.jdi;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;

/**
 * Wrapper of a {@link ClassObjectReference}.
 */
public class JRClassObjectReference extends JRObjectReference implements ClassObjectReference {

  public JRClassObjectReference(JRVirtualMachine virtualMachine, ClassObjectReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ClassObjectReference underlying() {
    return (ClassObjectReference) super.underlying();
  }

  public ReferenceType reflectedType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().reflectedType());
  }
}
