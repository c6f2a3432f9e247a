package com.talnolio.jdi;

import com.sun.jdi.VoidValue;

/**
 * Wrapper of the VoidValue.
 */
public class JRVoidValue extends JRValue implements VoidValue {

  public JRVoidValue(JRVirtualMachine virtualMachine, VoidValue underlying) {
    super(virtualMachine, underlying);
  }
}
