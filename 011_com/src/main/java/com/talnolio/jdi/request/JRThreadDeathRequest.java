package com.talnolio.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadDeathRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * Wrapper of a {@link ThreadDeathRequest}.
 */
public class JRThreadDeathRequest extends JREventRequest implements ThreadDeathRequest {

  public JRThreadDeathRequest(JRVirtualMachine virtualMachine, ThreadDeathRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ThreadDeathRequest underlying() {
    return (ThreadDeathRequest) super.underlying();
  }

  public void addThreadFilter(ThreadReference thread) {
    desc.append(" ThreadFilter");
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }
}
