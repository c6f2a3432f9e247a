package com.talnolio.jdi.request;

import com.sun.jdi.request.VMDeathRequest;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * Wrapper of a {@link VMDeathRequest}.
 */
public class JRVMDeathRequest extends JREventRequest implements VMDeathRequest {

  public JRVMDeathRequest(JRVirtualMachine virtualMachine, VMDeathRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected VMDeathRequest underlying() {
    return (VMDeathRequest) super.underlying();
  }
}
