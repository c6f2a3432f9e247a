package com.talnolio.jdi;

import com.sun.jdi.IntegerType;

/**
 * Wrapper of the IntegerType.
 */
public class JRIntegerType extends JRType implements IntegerType {

  public JRIntegerType(JRVirtualMachine virtualMachine, IntegerType underlying) {
    super(virtualMachine, underlying);
  }
}
