package com.talnolio.jdi;

import com.sun.jdi.Type;
import com.sun.jdi.Value;

/**
 * Wrapper of a {@link Value}: its type is wrapped too.
 */
public class JRValue extends JRMirror implements Value {

  public JRValue(JRVirtualMachine virtualMachine, Value underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected Value underlying() {
    return (Value) super.underlying();
  }

  public Type type() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }
}
