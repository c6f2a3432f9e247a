package com.talnolio.jdi;

import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;

/**
 * Wrapper of a {@link MonitorInfo}.
 */
public class JRMonitorInfo extends JRMirror implements MonitorInfo {

  public JRMonitorInfo(JRVirtualMachine virtualMachine, MonitorInfo underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MonitorInfo underlying() {
    return (MonitorInfo) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().monitor());
  }

  public int stackDepth() {
    return underlying().stackDepth();
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }
}
