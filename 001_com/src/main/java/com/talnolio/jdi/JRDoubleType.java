package com.talnolio.jdi;

import com.sun.jdi.DoubleType;

/**
 * Wrapper of the DoubleType.
 */
public class JRDoubleType extends JRType implements DoubleType {

  public JRDoubleType(JRVirtualMachine virtualMachine, DoubleType underlying) {
    super(virtualMachine, underlying);
  }
}
