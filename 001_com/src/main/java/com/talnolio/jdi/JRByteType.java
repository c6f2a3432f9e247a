package com.talnolio.jdi;

import com.sun.jdi.ByteType;

/**
 * Wrapper of the ByteType.
 */
public class JRByteType extends JRType implements ByteType {

  public JRByteType(JRVirtualMachine virtualMachine, ByteType underlying) {
    super(virtualMachine, underlying);
  }
}
