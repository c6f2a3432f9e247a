package com.talnolio.jdi.request;

import com.sun.jdi.request.AccessWatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * Wrapper of a {@link AccessWatchpointRequest}.
 */
public class JRAccessWatchpointRequest extends JRWatchpointRequest implements AccessWatchpointRequest {

  public JRAccessWatchpointRequest(JRVirtualMachine virtualMachine, AccessWatchpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected AccessWatchpointRequest underlying() {
    return (AccessWatchpointRequest) super.underlying();
  }
}
