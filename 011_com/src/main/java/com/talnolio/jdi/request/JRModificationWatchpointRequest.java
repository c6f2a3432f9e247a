package com.talnolio.jdi.request;

import com.sun.jdi.request.ModificationWatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * Wrapper of a {@link ModificationWatchpointRequest}.
 */
public class JRModificationWatchpointRequest extends JRWatchpointRequest implements ModificationWatchpointRequest {

  public JRModificationWatchpointRequest(JRVirtualMachine virtualMachine, ModificationWatchpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ModificationWatchpointRequest underlying() {
    return (ModificationWatchpointRequest) super.underlying();
  }
}
