package com.talnolio.jdi;

import com.sun.jdi.VoidType;

/**
 * Wrapper of the VoidType.
 */
public class JRVoidType extends JRType implements VoidType {

  public JRVoidType(JRVirtualMachine virtualMachine, VoidType underlying) {
    super(virtualMachine, underlying);
  }
}
