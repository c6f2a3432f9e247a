package com.talnolio.jdi;

import com.sun.jdi.Type;

/**
 * Wrapper of a {@link Type}.
 */
public class JRType extends JRMirror implements Type {

  public JRType(JRVirtualMachine virtualMachine, Type underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected Type underlying() {
    return (Type) super.underlying();
  }

  public String name() {
    return underlying().name();
  }

  public String signature() {
    return underlying().signature();
  }
}
