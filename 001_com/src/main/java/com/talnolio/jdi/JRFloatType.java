package com.talnolio.jdi;

import com.sun.jdi.FloatType;

/**
 * Wrapper of the FloatType.
 */
public class JRFloatType extends JRType implements FloatType {

  public JRFloatType(JRVirtualMachine virtualMachine, FloatType underlying) {
    super(virtualMachine, underlying);
  }
}
