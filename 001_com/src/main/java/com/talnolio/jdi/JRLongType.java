package com.talnolio.jdi;

import com.sun.jdi.LongType;

/**
 * Wrapper of the LongType.
 */
public class JRLongType extends JRType implements LongType {

  public JRLongType(JRVirtualMachine virtualMachine, LongType underlying) {
    super(virtualMachine, underlying);
  }
}
