package com.talnolio.jdi;

import com.sun.jdi.ShortType;

/**
 * Wrapper of the ShortType.
 */
public class JRShortType extends JRType implements ShortType {

  public JRShortType(JRVirtualMachine virtualMachine, ShortType underlying) {
    super(virtualMachine, underlying);
  }
}
