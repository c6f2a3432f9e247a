package com.talnolio.jdi;

import com.sun.jdi.CharType;

/**
 * Wrapper of the CharType.
 */
public class JRCharType extends JRType implements CharType {

  public JRCharType(JRVirtualMachine virtualMachine, CharType underlying) {
    super(virtualMachine, underlying);
  }
}
