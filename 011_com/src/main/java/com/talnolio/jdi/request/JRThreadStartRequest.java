package com.talnolio.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadStartRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * Wrapper of a {@link ThreadStartRequest}.
 */
public class JRThreadStartRequest extends JREventRequest implements ThreadStartRequest {

  public JRThreadStartRequest(JRVirtualMachine virtualMachine, ThreadStartRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ThreadStartRequest underlying() {
    return (ThreadStartRequest) super.underlying();
  }

  public void addThreadFilter(ThreadReference thread) {
    desc.append(" ThreadFilter");
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }
}
