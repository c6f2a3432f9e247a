package com.talnolio.jdi;

import com.sun.jdi.BooleanType;

/**
 * Wrapper of the BooleanType.
 */
public class JRBooleanType extends JRType implements BooleanType {

  public JRBooleanType(JRVirtualMachine virtualMachine, BooleanType underlying) {
    super(virtualMachine, underlying);
  }
}
